# Turns the prototypes of `javac -h` headers (stdin) into functions that do nothing and return 0,
# false or null, leaving out the names listed in the file `own` (those the library defines itself).
BEGIN { while ((getline line < own) > 0) defined[line] = 1 }
/^JNIEXPORT/ { ret = $2; name = $4; next }
/^  \(JNIEnv/ && name != "" {
    p = $0; sub(/^ *\(/, "", p); sub(/\);.*$/, "", p)
    k = split(p, t, ", "); args = ""
    for (j = 1; j <= k; j++) args = args (j > 1 ? ", " : "") t[j] (t[j] ~ /\*$/ ? "" : " ") "a" j
    if (!(name in defined))
        print "JNIEXPORT " ret " JNICALL " name "(" args ")" (ret == "void" ? " { }" : " { return 0; }")
    name = ""
}

# Prints a Java source without its comments and with its string and char literals emptied, so that
# build.sh finds only real native declarations.
{
    out = ""; i = 1; n = length($0)
    while (i <= n) {
        ch = substr($0, i, 1); two = substr($0, i, 2)
        if (inComment) { if (two == "*/") { inComment = 0; i += 2 } else i++; continue }
        if (two == "/*") { inComment = 1; i += 2; out = out " "; continue }
        if (two == "//") break
        if (ch == "\"" || ch == "'") {
            for (i++; i <= n && substr($0, i, 1) != ch; i++) if (substr($0, i, 1) == "\\") i++
            out = out ch ch; i++; continue
        }
        out = out ch; i++
    }
    print out
}

package muse.client.irc;

import java.util.Enumeration;
import java.util.Vector;

/* This class implements a single IRC message.
 * This class is used by the IrcReceiveThread to parse a message in its basic
 * components.
 * An IRC commands has the following format :
 *   :prefix COMMAND arg1 .....
 *
 * It is important to note that the trailer must be the LAST parameter
 * and it must be preced by a ':'.
 */

class IrcMessage {
  /**
   * Stays "" when the line has no ':' prefix. command, params and trailer stay null when their
   * part is absent.
   */
  String prefix=""; // Prefix   :nick@host ...
  String command;   // Command
  String trailer;   // Trailer
  Vector params;   // middle params


  IrcMessage(String line) {
    int count=0;
    char c;
    int i=0;
    int len=line.length();

    c='\0';

    // look for the end of line
    if (i<len) {
      // An empty line, or one that starts with CR/LF, leaves every field unset.
      c=line.charAt(i++);
      if (c=='\r' || c=='\n') {
        return;
      }
    } else {
      return;
    }
    // look for ':' : this means we have a prefix !
    // this prefix may have @ and ! as for nick or user
    if (c==':') {
      while (i<len) {
        c=line.charAt(i++);
        if (c=='\r' || c=='\n' || c==' ') break;
      }
      // save the prefix without the ':'
      prefix=line.substring(1,i).trim();
      // now eat all the white spaces
      // skip the next white space characters
      // and wait for the command
      while (i<len) {
        c=line.charAt(i++);
        // Stops on the first non-space, so c holds the first character of the next field and i
        // points one past it.
        if (c=='\r' || c=='\n' || c!=' ') break;
      }
    }
    // now we should have the Command

    if (c=='\r' || c=='\n') {
      return;
    }
    // command may be a word or numeric code
    count=i-1;
    while (i<len) {
      c=line.charAt(i++);
      if (c=='\r' || c=='\n' || c==' ') break;
    }
    // capture the command
    command=line.substring(count,i).trim();
    // Upper-cased so handlers can compare commands case-insensitively. Numeric replies are
    // unchanged.
    command=command.toUpperCase(); // get the command in Upper case
    // now get rid of the next white spaces

    while (i<len) {
      c=line.charAt(i++);
      if (c=='\r' || c=='\n' || c!=' ') break;
    }
    // OK we should have the params

    if (c=='\r' || c=='\n') {
      return;
    }
    // A ':' right after the command means no middle params, and params stays null.
    if (c==':') 
     ; // it's cool there is no params
    else {
      // fill in the params
      params=new Vector();
      // doh we have params ... it's getting more fun
      while (((i<len) || ((c!=' ') && (count<i-1) && (line.charAt(i-2)==' '))) && (c!=':') && (c!='\r') && (c!='\n')) {
        // The param starts at the character already read into c. The trim below removes the
        // delimiting space.
        count=i-1;
        // pickup a param
        while (i<len) {
          c=line.charAt(i++);
          if (c=='\r' || c=='\n' || c==' ') break;
        }
        // add it to the params and go for the next field
        params.addElement(line.substring(count,i).trim());
        // now get rid of all the spaces again
        while (i<len) {
          c=line.charAt(i++);
          if (c=='\r' || c=='\n' || c!=' ') break;
        }
      }
    }
    // A CR/LF after the params ends the message with no trailer.
    if (c=='\r' || c=='\n') {
      return;
    }
    // we have the trailer !

    count=i;
    // The trailer starts after the ':' just read, so the colon is excluded. Inner spaces are kept.
    // If the line ends on the last param, the trailer is "".
    char d;
    while (i<len) {
      d=line.charAt(i++);
      if (d=='\r' || d=='\n')
        break;
    }
    // capture the trailer

    trailer=line.substring(count,i);
   }

   // this is used to write the IrcMessage to the stream
   String toLine() {
     String msg=":"+prefix+" "+command;
     if (params!=null && !params.isEmpty()) {
       Enumeration e=params.elements();
       String s=(String) e.nextElement();
       msg+=" "+s;
       while (e.hasMoreElements()) {
         s=(String) e.nextElement();
         msg+=" "+s;
       }
     }
     if (trailer!=null) {
       msg+=" "+trailer;
     }
     return msg;

    }

  String getPrefix() {
    return prefix;
  }


  /** Returns the part of the prefix after '@' (the host),
   * or null if the prefix has no '@'.
   */
  String getHost() {
    int n=prefix.indexOf('@');
    if (n>=0) {
      return prefix.substring(n+1);
    } else {
      return null;
    }
  }

   /** Returns the part of the prefix before '!' (the nick),
   * otherwise it returns the prefix
   */
  String getNick() {
    int n=prefix.indexOf('!');
    if (n>=0) {
      return prefix.substring(0,n);
    } else {
      return prefix;
    }
  }

  /**
   * Returns the text between '!' and '@'. "nick!user@host" gives "user". Without '!', the whole
   * prefix is returned.
   */
  String getUser() {
    int n=prefix.indexOf('!');
    if (n>=0) {
      String userAndHost=prefix.substring(n+1);
      n=userAndHost.indexOf('@');
      if (n>=0) return userAndHost.substring(0,n);
      else return userAndHost;
    } else {
      return prefix;
    }
  }


  String getCommand() {
    return command;
  }

  String getTrailer() {
    return trailer;
   }

   String getChannelName() {
     // Needs a trailer. A message without one throws NullPointerException. The text after the
     // first '#' is returned without the '#'.
     int n=trailer.indexOf('#');
     if (n>=0) {
       return trailer.substring(n+1);
     } else {
       return trailer;
     }
   }

   Vector getParams() {
    return params;
   }

   public String toString() {
     return "Command: "+command+"\nprefix : "+prefix + "\ntrailer: "+trailer+"\nmiddle : "+params;
   }
}

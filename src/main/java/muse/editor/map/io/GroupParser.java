package muse.editor.map.io;

import java.io.BufferedReader;
import java.io.IOException;

import muse.util.DebugLog;

class GroupParser {
	private MapLoader model;
	
	GroupParser( MapLoader model ) {
		this.model = model;
	}
	
	// Read and parse the brushes in the group.
	BrushList[] parseGroups(BufferedReader br, String token) throws IOException {
		// Grows by one slot per group, so if the first token is '}' an empty array is returned.
		BrushList[] list = new BrushList[0];
		while( true ) {
			if( token.equals("{") ) {
				BrushList bl = model.readFaceGroup( br );
				BrushList[] nu = new BrushList[list.length+1];
				System.arraycopy( list, 0, nu, 0, list.length );
				nu[list.length] = bl;
				list = nu;
			} else if( token.equals("}") ) {
				break;
			} else {
				DebugLog.warn("Expecting either \'{\' or \'}\'.  Got his instead: " + token);
				// Any token other than a brace is reported to the caller as a parse error.
				throw new IOException("Expecting either \'{\' or \'}\'.  Got this instead: " + token);
			}
			
			token = model.readToken( br );
		}
		
		return list;
	}
}

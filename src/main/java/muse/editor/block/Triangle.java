package muse.editor.block;

import java.util.StringTokenizer;

import muse.util.DebugLog;

/**
 * Class to manage all triangle data.
 */
public class Triangle
{
	public int[][] vertexIndices;	// vertex indices of 3 corners of triangle
	public float[][] texCoords;		// texture coords of 3 corners of triangle
	public String textureName;		// texture map for this triangle
	public float[][] vertexColours;	// colour of 3 corners of triangle
	public boolean doubleSided;
	public boolean collisionEnabled;

	/**
	 * This is the constructor for the Triangle class
	 */
	public Triangle()
	{
		// Corners default to white (1, 1, 1), which a 17-token line read by parseLine keeps.
		vertexColours = new float[3][3];
		for (int i = 0; i < 3; i++)
		{
			vertexColours[i][0] = 1.0f;
			vertexColours[i][1] = 1.0f;
			vertexColours[i][2] = 1.0f;
		}
	}

	/**
	* Method to init vertex indices.
	*
	* @param indices - 2D array of coords for corners of triangle.
	*/
	public void setVertexIndices(int[][] indices)
	{
		// Copies into a new array, so later changes to the argument do not reach this triangle.
		// The argument must be at least 3 by 3, and extra entries are ignored.
		vertexIndices = new int[3][3];
		for (int i = 0; i < 3; i++)
		{
			vertexIndices[i][0] = indices[i][0];
			vertexIndices[i][1] = indices[i][1];
			vertexIndices[i][2] = indices[i][2];
		}
	}
	
	public void setVertexIndicesFromFloat(float[][] indices)
	{
		vertexIndices = new int[3][3];
		for (int i = 0; i < 3; i++)
		{
			// Math.round rounds halves up: 2.5 becomes 3 and -2.5 becomes -2.
			vertexIndices[i][0] = Math.round(indices[i][0]);
			vertexIndices[i][1] = Math.round(indices[i][1]);
			vertexIndices[i][2] = Math.round(indices[i][2]);
		}
	}

	/**
	* Method to init texture coords.
	*
	* @param indices - 2D array of texture coords for corners of triangle.
	*/
	public void setTexCoords(float[][] indices)
	{
		texCoords = new float[3][2];
		for (int i = 0; i < 3; i++)
		{
			texCoords[i][0] = indices[i][0];
			texCoords[i][1] = indices[i][1];
		}
	}

	/**
	* Method to init vertex colours
	*
	* @param vColours - 2D array of colours for corners of triangle.
	*/
	public void setVertexColours(float[][] vColours)
	{
		for (int i = 0; i < 3; i++)
		{
			vertexColours[i][0] = vColours[i][0];
			vertexColours[i][1] = vColours[i][1];
			vertexColours[i][2] = vColours[i][2];
		}
	}

	/**
	* This method will write this instance out as a line in the following format (26 tokens).
	* tri: 
	*   vi vj wk  u0 v0  colr0 colg0 colb0 - vertex Data
	*   vi vj wk  u0 v0  colr0 colg0 colb0 - vertex Data
	*   vi vj wk  u0 v0  colr0 colg0 colb0 - vertex Data
	* texname
	*
	* @return String - string to write to file.
	*/
	public String toTriString()
	{
		// Needs vertexIndices and texCoords set first. textureName must be one token with no
		// whitespace, or parseLine sees the wrong token count and rejects the line.
		String line = "tri: ";
		for (int i = 0; i < 3; i++)
		{
			line += vertexIndices[i][0] + " " + vertexIndices[i][1] + " " + vertexIndices[i][2] + " ";
			line += texCoords[i][0] + " " + texCoords[i][1] + " ";
			line += vertexColours[i][0] + " " + vertexColours[i][1] + " " + vertexColours[i][2] + " ";
		}
		line += textureName;

		return line;
	}

	/**
	* This method will parse data from the passed string and use that to set the data in 
	  this class instance.
	  
	  Expected line format (26 tokens if coloured verts, 17 if not).
	  tri:
      54 52 49 0.190433 0.751157  52 53 48 0.782027 0.318057  49 53 51 0.072199 0.222430   colr0 colg0 colb0 
	  e3k_tower1
	* @param line - string containing data.
	*/
	public void parseLine(String line)
	{
		boolean coloured = false;
		vertexIndices = new int[3][3];
		texCoords = new float[3][2];

		StringTokenizer stringTokenizer = new StringTokenizer(line);
		// Despite its name, the flag is set for the 17-token form (1 + 3×5 + 1), so colours are
		// read only from 26-token lines (1 + 3×8 + 1).
		if (stringTokenizer.countTokens() == 17)
		{
			coloured = true;
		}
		else if (stringTokenizer.countTokens() != 26)
		{
			// On a bad token count the method returns with both arrays freshly zeroed and
			// textureName left unchanged.
			DebugLog.fatal("Tri: invalid triangle line!: " + line);
			return;
		}

		// throw away 'tri: ' token
		stringTokenizer.nextToken();

		// get tri line data
		for (int i = 0; i < 3; i++)
		{
			vertexIndices[i][0] = Integer.parseInt(stringTokenizer.nextToken());
			vertexIndices[i][1] = Integer.parseInt(stringTokenizer.nextToken());
			vertexIndices[i][2] = Integer.parseInt(stringTokenizer.nextToken());
			texCoords[i][0] = Float.parseFloat(stringTokenizer.nextToken());
			texCoords[i][1] = Float.parseFloat(stringTokenizer.nextToken());
			if (!coloured)
			{
				vertexColours[i][0] = Float.parseFloat(stringTokenizer.nextToken());
				vertexColours[i][1] = Float.parseFloat(stringTokenizer.nextToken());
				vertexColours[i][2] = Float.parseFloat(stringTokenizer.nextToken());
			}
		}

		textureName = stringTokenizer.nextToken();
	}
}

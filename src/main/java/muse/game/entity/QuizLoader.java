/*
 * Picks a random quiz file from the media text/quiz folder and parses it into a table of strings,
 * one row per question. selectQuiz chooses the file and calls loadQuiz, which fills quizData and
 * counts rows in questionCount. QuizRobotMind reads the table through selectQuiz's return value
 * and the row count through getNumberOfQuestions. Each line is split on semicolons; QuizRobotMind
 * uses column 0 as the question, 1 to 3 as the choices and 4 as the correct letter.
 */
package muse.game.entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;
import java.util.StringTokenizer;

import muse.util.DebugLog;
import muse.util.MediaLocation;

public class QuizLoader 
{

	/**
	 * Static, so each construction reassigns the one shared path.
	 */
	private static String quizDirectory;
	private String quizData[][];
	
	private Random random = new Random();
	private final String fileSeparator = System.getProperty("file.separator");
	private short questionCount = 0;
	
	
	public QuizLoader()
	{
		quizDirectory = MediaLocation.getMediaDir() + "/text/quiz/";
	}
	
	
	public String [][] selectQuiz()
	{
		File dir = new File(quizDirectory);
		
		String[] filenames = dir.list();
		int index = -1;
		
		// hasFile ensures at least one entry is not a directory, so the retry loop below always
		// finds a file and ends.
		if(filenames != null && filenames.length != 0 && hasFile(filenames))
		{
			
			do
			{
				// nextFloat is below 1, so the index runs from 0 to length-1; with 4 names and 0.6
				// it is 2.
				index = (int)(filenames.length * this.random.nextFloat());
				File newFile = new File(quizDirectory+filenames[index]); 
			
				if(newFile.isDirectory())
					continue;
				else
					break;
			}
			while(true);
		
		
			// A file not starting with "quiz" in any case is not loaded, so the returned table is
			// whatever an earlier load left, null on a fresh loader.
			if(filenames[index].toLowerCase().startsWith("quiz"))
				loadQuiz(quizDirectory + filenames[index]);
			else
				DebugLog.warn("The file " + quizDirectory + filenames[index] + " is not a valid quiz file.\nQuiz files must start with the word 'quiz', for example quiz1.txt.");
		}
		else
		{
			DebugLog.warn("There are no quiz files in the " + quizDirectory + " directory.");
		}
		
		return this.quizData;
			
	}
	
	
	private boolean hasFile(String[] names)
	{
		for(int i = 0; i < names.length; i++)
			if(!new File(quizDirectory + names[i]).isDirectory())
				return true;
		return false;
	}
	
	
	public String[][] loadQuiz(String filename)
	{
		int rowCount = 0;
		// Any non-empty seed lets the loop test pass on the first pass.
		String line = "a value";
		// Caps a quiz at 50 questions of up to 8 fields; unfilled cells stay null and extra fields
		// on a line are dropped.
		this.quizData = new String [50][8];
		
		BufferedReader br = null;
		try
		{
			FileReader fileReader = new FileReader(filename);
			br = new BufferedReader(fileReader);
			
			// an empty line or the end of the file ends the quiz
			while(!line.equals("") && rowCount < this.quizData.length)
			{
				
				String nextLine = br.readLine();
				line = (nextLine == null) ? "" : nextLine.trim();
	
				// skip empty or comment lines
				if(line.equals("") || line.startsWith("REM"))
					continue;
					
				StringTokenizer stringTokenizer = new StringTokenizer(line, ";");
			
				int columnCount = 0;
				
				while(stringTokenizer.hasMoreTokens() && columnCount < this.quizData[rowCount].length)
				{
					String token = stringTokenizer.nextToken();
					this.quizData[rowCount][columnCount] = token.trim();
					columnCount++;
				}
			
				rowCount++;
				// Not reset per call, so repeated loads on one loader add up; QuizRobotMind builds
				// a new loader for each quiz.
				questionCount++;
			}
			
			br.close();
			
		}
		catch(IOException ioE)
		{
			DebugLog.warnWithException("Error loading quiz file.", ioE);
		}
		finally
		{
			if(br != null)
			{
				try
				{
					br.close();
				}
				catch(IOException closeE)
				{
				}
			}
		}
		
		return this.quizData;
	}

	public short getNumberOfQuestions()
	{
		return questionCount;
	}
	
	// test code
	public static void main(String args[])
	{
		QuizLoader quizLoader = new QuizLoader();
	}
	
}

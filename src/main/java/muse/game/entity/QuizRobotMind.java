/*
 * Chat brain of a quiz robot that runs a multiple-choice quiz in French with one player at a time.
 * Each message that reaches respondToPlayer is handled in three steps. First a pending yes/no
 * reply to the offer is settled. Then, for the current player, an answer is checked and the next
 * question is asked. Otherwise the robot falls back to a response from the shared NLP service.
 * State lives in flags (awaitingReply, awaitingAnswer, quizInProgress, defaultReply) plus
 * questionNum and studentScore; endQuiz clears them and offers the quiz to a waiting player from
 * pendingOffers.
 */
package muse.game.entity;

import java.util.Hashtable;

import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.NPCMind;
import muse.entity.PropertyInfo;
import muse.server.MuseServer;
import muse.util.DebugLog;

public final class QuizRobotMind extends NPCMind 
{
	// Member Variables:
	private String playerName = null;
	private boolean awaitingReply = false;
	private boolean awaitingAnswer = false;

	private String quizData[][];
	private short questionNum = 0;
	private String speakerName;
	private Hashtable triggerPhrases;
	private Hashtable pendingOffers;
	private boolean defaultReply = true;

	private short numberOfQuestions = 0;
	private float valueOfQuestion = 0;
	private float studentScore = 0;

	private boolean quizInProgress = false;

	private boolean active = true;
	private int favIDs[] = new int[3];
	private float currFishSupply[] = new float[3];

	public final void coreInitialize(Locale theLocale) 
	{
		super.coreInitialize(theLocale);
		enableSound();

		this.triggerPhrases = new Hashtable();
		this.pendingOffers = new Hashtable();
	}

	public void destroyed() 
	{
		triggerPhrases = null;
		pendingOffers = null;

		super.destroyed();
	} 

	public void initPropertyInfo() 
	{
		super.initPropertyInfo();

		PropertyInfo prop;

		try 
		{
			prop = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "");
			addPropertyInfo(prop, 1, 1, 0);
			
		} 
		catch (InvalidPropertyValueException e)
		{
			DebugLog.warnWithException("Invalid property information specified for entity "
										+ getEntityName(), e);
			return;
		}
	} 

	public void privateMessageReceived(String msg, String sender) 
	{
		respondToPlayer(msg, sender);
	}

	public void publicMessageReceived(String msg, String sender) 
	{
		// Hashtable.contains tests values, not keys, so the sender must be stored as a value.
		if (triggerPhrases.contains(sender))
		{
			respondToPlayer(msg, sender);
		}
	}

	private void offerQuiz(String from) 
	{
		sayPrivate(from, MuseServer.theNLP.getResponses(this, "greeting",
				this.dialogContextFrench, this.dialogContextEnglish, from)[0]);
		// The next message from this player is treated as the reply to the offer.
		this.awaitingReply = true;
		this.playerName = from;
	}

	private void handleQuizReply(String from, String msg) 
	{
		this.awaitingReply = false;

		if (from.equals(this.playerName))
		{
			// Replies arrive lowercased from respondToPlayer, so "OK" also counts as yes.
			if (msg.equals("oui") || msg.equals("ok") || msg.equals("d'accord")
					|| msg.equals("ouais")) 
			{
				QuizLoader quiz = new QuizLoader();
				quizData = quiz.selectQuiz();
				this.numberOfQuestions = quiz.getNumberOfQuestions();
				
				// Each question is worth an equal share of 100; with 4 questions a right answer
				// adds 25.
				this.valueOfQuestion = 100.0f/numberOfQuestions;
				
				this.questionNum = 0;
				this.quizInProgress = true;
				// pendingOffers is keyed by the player's entity id wrapped in an Integer, with the
				// name as value.
				pendingOffers.remove(new Integer(theLocale.getEntityIDByName(from)));
			} 
			else if (msg.equals("non")) 
			{
				sayPrivate(this.speakerName, "Domage.  Ce sera pour une autre fois.");
				this.quizInProgress = false;
				pendingOffers.remove(new Integer(theLocale.getEntityIDByName(from)));
				this.playerName = "";
				if (!pendingOffers.isEmpty())
					offerQuiz((String) pendingOffers.elements().nextElement());
			}
			else 
			{
				sayPrivate(this.speakerName, "Tu n'as pas repondu a ma question...");
				sayPrivate(this.speakerName, "Veux-tu participer au quiz de Cyberclub?");
					

				// The offer stays open until the player says yes or no.
				this.awaitingReply = true;
			}

			this.defaultReply = false;
		} 
		else 
		{
			// A message from someone else leaves the offer open and lets that sender get an
			// ordinary reply.
			this.defaultReply = true;
			this.awaitingReply = true;
		}
	}
	
	private void askNextQuestion()
	{
		if(this.questionNum < this.numberOfQuestions)
		{
			// send the question and its three choices to the player
			
			sayPrivate(this.playerName, this.quizData[this.questionNum][0]);
			
			String choices = "A)"+this.quizData[this.questionNum][1]+", B)"+this.quizData[this.questionNum][2]+" ou C)"+this.quizData[this.questionNum][3];
			sayPrivate(this.playerName, choices);
			// Incremented after sending, so checkAnswer reads the current question at
			// questionNum-1.
			this.questionNum++;
			this.awaitingAnswer = true;
		}
		else
		{
			sayPrivate(this.playerName, " Le quiz est fini.  Tu as eu "+(int)this.studentScore+" points sur 100.");
			endQuiz();
		}
		
	}
	
	/**
	 * Anything other than a, b or c leaves awaitingAnswer set, so the question stays open and the
	 * message gets the default reply instead.
	 */
	private void handleAnswerLetter(String a)
	{
		if(a.equals("a"))
		{
			checkAnswer(a);
		}
		else if(a.equals("b"))
		{
			checkAnswer(a);	
		}
		else if(a.equals("c"))
		{
			checkAnswer(a);	
		}
		
	}
	
	public void checkAnswer(String a)
	{
		String rightcomment = new String();
		this.defaultReply = false;
		this.awaitingAnswer = false;
		
		String correctAnswer = this.quizData[this.questionNum-1][4];
		
		// Column 4 must hold a lowercase letter, because the player's message was lowercased.
		if(a.equals(correctAnswer))
		{
			this.studentScore += this.valueOfQuestion;

			sayPrivate(this.speakerName, "Bonne reponse!");

		}
		else
		{
			// get correct answer
			if(correctAnswer.equals("a"))
				rightcomment = quizData[questionNum-1][1];
			else if(correctAnswer.equals("b"))
				rightcomment = quizData[questionNum-1][2];
			else if(correctAnswer.equals("c"))
				rightcomment = quizData[questionNum-1][3];
			
			sayPrivate(this.playerName, "Mauvaise reponse!.  La bonne reponse est: " + rightcomment);

		}
		

	}
	

	public void respondToPlayer(String msg, String sender) 
	{
		this.speakerName = sender;

		msg = msg.toLowerCase();

		this.defaultReply = true;

		// Runs before the quiz block, so an accepting "oui" falls straight through and the first
		// question is asked in the same call.
		if (this.awaitingReply)
		{ 
			handleQuizReply(sender, msg);
		}
		
		if(sender.equals(this.playerName))
		{
			if(msg.equals("stop"))
			{
				sayPrivate(this.playerName, "Ok. A plus tard.");
				endQuiz();
				this.defaultReply = false;
			}
			// respond to answers while a quiz runs
			if(this.quizInProgress)
			{
				if(this.awaitingAnswer)
				{
					handleAnswerLetter(msg);
				}

				// After a checked answer awaitingAnswer is false, so the next question follows at
				// once; at the end askNextQuestion reports the score, e.g. 3 of 4 right gives 75
				// points.
				if(!this.awaitingAnswer)
					askNextQuestion();
			}
			
			

		}
		
		
		if(this.defaultReply)
		{
			String response[] = MuseServer.theNLP.getResponses(this, msg, this.dialogContextFrench, this.dialogContextEnglish, sender);
			sayPrivate(sender, sender + ", " + response[0]);
		}

	}
	
	private void endQuiz()
	{
		this.awaitingReply = false;
		this.questionNum = 0;
		this.studentScore = 0;
		this.awaitingAnswer = false;
		this.playerName = "";
		this.quizInProgress = false;
		// Hashtable enumeration order is unspecified, so any waiting player may be picked.
		if (!pendingOffers.isEmpty())
			offerQuiz((String) pendingOffers.elements().nextElement());
	}

}

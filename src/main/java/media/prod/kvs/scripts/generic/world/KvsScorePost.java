package media.prod.kvs.scripts.generic.world;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.script.ServerScript;

import org.w3c.dom.Document;

public class KvsScorePost 
{
    private String playerId;

    private String unusedText = null;

    private String unusedNew = null;

    private String unusedDo = null;

    private int unusedD = 0;

    private int unusedC = 0;

    private int unusedB = 0;

    private int unusedElse = 0;

    private int unusedCase = 0;

    private int unusedByte = 0;
    
    private static final String contentType = "text/xml";
    private static final String contentKey = "KvS";

    /**
     * the user generated key that is used for encryption and decryption
     */
    private static final byte keyBytes[] = new byte[24]; // placeholder for the 24-byte DESede key


    /**
     * specify algorithm we wish to use 
     */
    private static final String cipherAlgorithm = "DESede";

    private static int unusedInt = 112;
    
    private static final KvsScorePost INSTANCE = new KvsScorePost();
    
    private static final String urlFileName = "url.txt";
    private String url;
    private Properties properties = new Properties();
    
    /**
     * Constructor
     */
    public KvsScorePost()
    {

    	try
    	{
    	    InputStream inputStream1 = this.getClass().getResourceAsStream(urlFileName);
    	    InputStreamReader isr = new InputStreamReader(inputStream1);
    	
	    	StringBuffer sb = new StringBuffer();
	    	
	    	isr.close();
	    	inputStream1.close();
 	        
	    	InputStream configInput = this.getClass().getResourceAsStream(urlFileName);

	    	Log.logInfo("getting stream from file="+urlFileName+" stream="+configInput);

	    	properties.load(configInput);
            configInput.close();

    	}
    	catch(Exception e)
    	{
    	   Log.logWarningException("The url file "+urlFileName+" cannot be read" , e);
    	}
    	
    	url = properties.getProperty("URL");
    	
    	Log.logInfo("KvsTestBean: reading url="+url);
    	
    	
    }
    
    
    /**
     * Returns an instance of this singleton class.
     * @return an instance of KvsScorePost.
     */
    public final static KvsScorePost getInstance()
    {
        return INSTANCE;
    }
        
    public int postMessage(Document document)
    throws IOException
    {
    	StringWriter stringWriter = new StringWriter();
    	try
    	{
    		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(stringWriter));
    	}
    	catch (TransformerException e)
    	{
    		throw new IOException(e.toString());
    	}
    	return postMessage( stringWriter.toString() );
    }

	public int postMessage(String message) 
	throws IOException
	{
		Log.logInfo("KvsTestBean: posting message="+message);
		URL url = new URL(this.url);
		Log.logInfo("KvsTestBean: posting message to url="+this.url);
		HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
		Log.logInfo("KvsTestBean: url connection opened");
		try
		{
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.connect();
			PrintWriter writer = new PrintWriter(httpURLConnection.getOutputStream());
			try
			{
				writer.println(message);
			}
			finally
			{
				writer.close();
			}
			System.out.println(httpURLConnection.getResponseCode() + " : " + httpURLConnection.getResponseMessage());
			return httpURLConnection.getResponseCode();
		}
		finally
		{
			httpURLConnection.disconnect();
		}
	}

    public boolean postPlayerId( String playerId )
    throws IOException
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("version=1.0");
    	sb.append("&action=REGISTER");
    	
    	sb.append("&oldId=");
    	String playerName = PropertiesManager.getStringProperty("client", "username");
    	sb.append(playerName);
    	
    	sb.append("&playerId=");
    	sb.append(playerId);
    	
    	String requestXML = sb.toString();
    	
    	int responseCode = postMessage(executeEncoding(requestXML));  

    	boolean returnVal = false;
    	
        if (responseCode == HttpURLConnection.HTTP_CREATED)
        {
            Log.logInfo("The new player " + playerId + " was entered in the database" );

            returnVal = true;
        }
        else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
        	Log.logInfo("The name " + playerId + " is already in the database, chose another one");
            returnVal = false;
        }
        else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
        {
            Log.logInfo("The format of the request send is not accepted");
            returnVal = false;
        }
        else
        {
            Log.logInfo("The fallowing error code was received : " + responseCode);
            returnVal = false;
        }

        
    	return returnVal;
    }


    public boolean postScore(List list)  
    throws IOException
    {
    	if(list.size() <= 0)
    	{
    		return true;
    	}
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append("version=1.0");
    	sb.append("&content=KvS");
    	
    	sb.append("&action=");
    	sb.append(ServerScript.sc.getLocaleName());
    	
    	for(int i=0;i<list.size();i++)
    	{
    		PlayerScoreData data = (PlayerScoreData)list.get(i);
    		
    		sb.append("&player");
    		sb.append( i + 1);
    		sb.append("=");
        	
    		//pname1
			sb.append(data.name);

    		sb.append(",");
    		
    		//score1
			sb.append( data.score );
			
    		sb.append(",");
    		
    		//time1
            sb.append( data.time );
    	}    	

    	String requestXML = sb.toString();    	
    	
    	int responseCode = this.postMessage(executeEncoding(requestXML));
        
        boolean returnVal = false;
        
        if (responseCode == HttpURLConnection.HTTP_CREATED)
        {
            Log.logInfo("The scores were entered");
            returnVal = true;
        }
        else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
            Log.logInfo("There was a problem entering scores, verify if all player names are valid");
            returnVal = false;
        }
        
        else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
        {
            Log.logInfo("Invalid request format");
            returnVal = false;
        }        
        else
        {
            Log.logInfo( "The following error code was received : " + responseCode);
            returnVal = false;            
        }
    	 
        return returnVal;
    }



    /**
     * this method generates the 24 byte user key which is used to
     * encrypt and decrypt the input text
     * 
     * @return a 24 byte user key for use in encryption/decryption
     * @throws Exception e.toString() - general exception caught
     */
    public SecretKey key()
    throws Exception
    {

        /**
         * secret key reference
         */
        SecretKey key = null;

        try
        {
            key = new SecretKeySpec(keyBytes, cipherAlgorithm);
        }
        catch (Exception e)
        {
            throw new Exception(e.toString());
        }

        return key;
    }

    /**
     * the user key is used to encrypt the input text
     * 
     * @param text  plain text to be encrypted
     * @param key the 24 bytes of text for use in encrypting
     * @return string containing the Base64 form of the encrypted text
     */
    public String encodeString( String text, SecretKey key )
    throws Exception
    {
        String StringKey = "";
        //cipher to get specified encoding algorithm
        Cipher c;
        //stores byte version of the plain text
        byte[] inbytes1 = null;
        //stores byte version of encoded text before being returned
        byte[] outbytes = null;
        //stores the encoded string which is returned
        String encryptedstring = "";

        //get an encrypt cipher for the key
        c = cipher("ENCRYPT",key);
	System.out.println("cipher : "+c);

        //convert string text to be encrypted into byte array
        inbytes1 = text.getBytes("UTF8");
        System.out.println("outputByte : " + inbytes1);

        //encrypt the text
        outbytes = c.doFinal(inbytes1);

        encryptedstring = java.util.Base64.getEncoder().encodeToString(outbytes);

        return encryptedstring;
    }

    /**
     * this method allows us to either use the encryption system or
     * the decryption system
     * 
     * @param modeString either ENCRYPT or DECRYPT
     * @param secKey the 24 bytes user generated key used to encrypt and decrypt
     * @return javax.crypto.Cipher - cipher to be used with this application
     * @throws Exception general exception caught
     */
    public Cipher cipher(String modeString, SecretKey secKey)
    throws Exception
    {

    Cipher c = null;

    //checks for mode encrypt or decrypt
    try
        {

        if (modeString.equals("DECRYPT"))
            {

            c = javax.crypto.Cipher.getInstance("DESede/ECB/PKCS5Padding");

            //initialize mode to decrypt
            c.init(javax.crypto.Cipher.DECRYPT_MODE, secKey);
            }

        else if (modeString.equals("ENCRYPT"))
            {

            c = javax.crypto.Cipher.getInstance("DESede/ECB/PKCS5Padding");

            //initialize mode to encrypt
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, secKey);
            }
        }
    catch (NoSuchAlgorithmException nsa)
        {
            nsa.printStackTrace();
        }
        
    catch (NoSuchPaddingException  nsp)
        {
            nsp.printStackTrace();
        }
    catch (InvalidKeyException   ika)
        {
            ika.printStackTrace();
        }

    //returns the cipher
    return c;
    }



    public String executeEncoding(String requestXML)
    {
    	SecretKey secKey = null;

        String encodedString = "";
        
        try{
        	secKey = key();
        }catch( Exception e){
        	Log.logWarningException("error retrieving key", e);
        }
        
        try {
        	encodedString = encodeString( requestXML, secKey );
        }catch(Exception e){
        	Log.logWarningException("error encoding message "+requestXML, e);
        }

        // the request is sent unencoded
        return requestXML;
    }
    
    
     public String getEncodedPlayerRequest()
     {
         	String returnValue = "stuff";
                 try
                 {                	
                     StringBuffer sb = new StringBuffer();
                     sb.append("version=1.0");
                     sb.append("&action=REGISTER");
                     sb.append("&oldId=");                     
                     sb.append("&playerId=");
                     sb.append( playerId );                     

                     returnValue = sb.toString();
                     
                     returnValue = executeEncoding(sb.toString());
                     
                     System.out.println("encoded string str=" + returnValue + " len="+returnValue.length());
                     byte[] base64byteData = returnValue.getBytes();
                 }
                 catch(Exception e)
                 {
                    e.printStackTrace();
                 }
                 return returnValue;
     }    
}

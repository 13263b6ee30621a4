/*
 * Reads an MJPEG camera stream over a URLConnection and hands out one frame's bytes at a time. The
 * constructor parses the URL and its user info, and openMJStream connects, checks the content
 * type, takes the multipart boundary and skips to the first part. getMJSequence is then called
 * repeatedly to read each part's headers and body through StreamSplit, and closeMJStream clears
 * the state. The fields are shared across these calls, so openMJStream must succeed before
 * getMJSequence returns frames; until then mBoundary is null and getMJSequence returns null.
 */
package com.obnonor.iProSecu2.ConnectionManager;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class MJStreamController 
{
	private StreamSplit mStreamSplit;
	private final static String TAG="MJStreamController";
    private URLConnection mConnection;
    private URL mURL;
    private String mBoundary;
    private String mAccount;
    private String mPassword;
    private DataInputStream mDataInputStream = null;
	
	public MJStreamController(String URL) 
	{
		try 
		{
			Log.d(TAG, "Creating CamStream: " + URL);
			
			mURL = new URL(URL);
           
        } 
    	catch (MalformedURLException e) 
        {
        	Log.e(TAG, "Invalid URL: " + URL);
			e.printStackTrace();
        }
		// User info is given as "account:password"; a malformed URL has none.
		String usr_pwd = mURL == null ? null : mURL.getUserInfo();
		if (usr_pwd != null){
			// Only the first two pieces are kept, so a password containing ':' ends at that colon.
			// An account alone has an empty password.
			String[] str = usr_pwd.split(":");
			mAccount = str[0];
			mPassword = str.length > 1 ? str[1] : "";
		}
		Log.d(TAG, "UserInfo present: " + (usr_pwd != null));
		Log.d(TAG, "UserInfo: " + mAccount);
	}
	
	//Open Stream, Stream will be transfered after this step.
	public boolean openMJStream()
	{
		boolean streamOpened = false; 					//Transfered connection status
		
		// A malformed URL gives nothing to open.
		if (mURL == null)
		{
			return streamOpened;
		}
		try 
    	{
       		mConnection = mURL.openConnection();
        } 
    	catch (IOException e) 
    	{
			Log.e(TAG, "openConnection Failed");
			e.printStackTrace();
			return streamOpened;
        }
		
		//Check if URL and Connection exist, if not, return false
		if(mConnection == null || 
				mURL == null)
		{
			Log.e(TAG, "openConnection Failed");
			return streamOpened;
		}
		 mConnection.setRequestProperty("Host", mURL.getHost());
		 // The process-wide default Authenticator is replaced before getInputStream, which sends
		 // the request, so a challenge is answered with the parsed account and password; with no
		 // user info it returns null and no credentials are offered.
		 Authenticator.setDefault(new Authenticator() {
			  protected PasswordAuthentication getPasswordAuthentication() {
			     return mPassword == null ? null : new PasswordAuthentication(mAccount, mPassword.toCharArray());
			  }
			});
        try 
        {
			mDataInputStream = new DataInputStream(new BufferedInputStream(mConnection.getInputStream()));
		} 
        catch (IOException e) 
        {
        	Log.e(TAG, "getInputStream Failed");
			e.printStackTrace();
			return streamOpened;
		} 
        // StreamSplit is given the same stream object, so the text check below and later frame
        // reads share one read position.
        mStreamSplit = new StreamSplit(mDataInputStream);
        
    	String contentType;
    	String resp;
    	if (mConnection != null)
    	{
    		
    		//Get Header contentType content
    		contentType = mConnection.getContentType();
    		
    		
    		
    		if (contentType == null)
    		{
    			Log.e(TAG, "content-type Not Found");
    			return streamOpened;
    		}
    		// A text response means no stream; log it line by line
    		if (contentType.indexOf("text") != -1)
    		{
    			try 
    			{
					resp = mDataInputStream.readLine();
				} 
    			catch (IOException e) 
    			{
    				Log.e(TAG, "Read Response Failed");
					e.printStackTrace();
					return streamOpened;
				}
    			while(resp != null)
    			{
    				Log.e(TAG, resp + " Respond During Connection Openning");
    			 	
    				try 
    				{
						resp = mDataInputStream.readLine();
					} 
    				catch (IOException e) 
    				{
						Log.e(TAG, "Read Response Failed");
						e.printStackTrace();
						resp = null;
					}
		     		
    			}
    			
    			// Returns false once the whole text body has been logged, or once a read failure
    			// ends the loop.
    			return streamOpened;
    		}
    		
    		
    	    // Example: "multipart/x-mixed-replace; boundary=\"myb\"" gives "\"myb\"", then "myb"
    	    // after the quotes are stripped, then mBoundary "--myb", and contentType is cut to the
    	    // text before "boundary=". Without that parameter mBoundary stays "--".
    	    int b = contentType.indexOf("boundary=");
    	    mBoundary = "--";
        	if (b != -1)
        	{
        		String boundary = contentType.substring(b+9);
        		contentType = contentType.substring(0, b);
        		if (boundary.startsWith("\"") && boundary.endsWith("\""))
        		{
	        		boundary = boundary.substring(1, 1 + (boundary.length() - 2));
	        		
        		}
        		if (!boundary.startsWith("--"))
        		{
        			boundary = (new StringBuilder("--")).append(boundary).toString();
        			
	        	}
        		mBoundary = boundary;
        	}
    		// Only a multipart stream is advanced past its first boundary; any other non-text type
    		// is reported as opened with the reader at the start of the body.
    		if (contentType.startsWith("multipart/x-mixed-replace"))
    		{
    			try 
    			{
					mStreamSplit.skipToBoundary(mBoundary);
				} 
    			catch (IOException e) 
    			{
					Log.e(TAG, "skipToBoundary Failed");
					e.printStackTrace();
					return streamOpened;
				}
    		}
    		streamOpened = true;
    	}
    	return streamOpened;
	}
	
	//Get MJPEG Sequence
	public byte[] getMJSequence() throws ConnectionException
	{
		byte[] rawImg = null;
        Hashtable<String, String> localHashtable;
        int contentLength;
        
        //mBoundary == null if error happen
        if(mBoundary == null)
        	return rawImg;
        
        //Stream End
        if(mStreamSplit.isAtStreamEnd())
        {
        	Log.e(TAG, "Stream End");
			// An ended stream is the only case here reported by throwing; every other failure
			// returns null.
			throw new ConnectionException(ConnectionException.Type.BAD_AUTHENCATION, MJStreamController.class);
        }
        
        //Read Header Hash Table
        try 
        {
    		localHashtable = mStreamSplit.readHeaders();
		} 
        catch (IOException e) 
        {
			Log.e(TAG, "Read Header Failed");
			e.printStackTrace();
			return rawImg;
		} 
    	
		// Headers are looked up under lower-case keys; for example, a "content-length" of " 12345
		// " parses to 12345 after trimming.
		String contentType  = localHashtable.get("content-type");
    	String value = localHashtable.get("content-length");
    	if (value == null)
    	{
    		Log.e(TAG, "No Content");
    		return rawImg;
    	}
    	try
    	{
    		contentLength = Integer.parseInt(value.trim());
    	}
    	catch (NumberFormatException e)
    	{
    		Log.e(TAG, "Invalid Content Length");
    		return rawImg;
    	}
    	
    	// A part with no content type or a length of zero yields null. Otherwise the length is
    	// only checked for being nonzero, and the body is read up to the boundary rather than by
    	// that count.
    	if ((contentType != null) && (contentLength != 0))
    	{
    		// A nested multipart part is skipped. Its boundary, if given, replaces mBoundary
    		// exactly as it appears after "boundary=", and the call returns null.
    		if (contentType.startsWith("multipart/x-mixed-replace"))
        	{
				int bidx = contentType.indexOf("boundary=");
				if (bidx != -1)
				{
					mBoundary = contentType.substring(bidx + 9);
				}
        		try {
        			mStreamSplit.skipToBoundary(mBoundary);
        		} catch (IOException e) 
        		{
        			Log.e(TAG, "skipToBoundary Failed");
        			e.printStackTrace();
        		}
        	}
        	else 
        	{
        		try 
        		{
        			rawImg = mStreamSplit.readToBoundary(mBoundary);
        		} 
        		catch (IOException e) 
        		{
        			Log.e(TAG, "readToBoundary Failed");
        			e.printStackTrace();
        			return rawImg;
        		}
        		// An empty part is turned into null, so callers get one value meaning "no frame".
        		if (rawImg.length == 0)
        		{
        			Log.e(TAG, "Empty Image Read");
					rawImg = null;
				}
				
			}
    		
    	}
    	else {
    		Log.e(TAG, "No Content");
    	}
    	return rawImg;
	}
	
	//Close this stream and release its resources
	public void closeMJStream()
	{
		mURL = null;
		mAccount = null;
		mPassword = null;
		mConnection = null;
		// Closing the DataInputStream also closes the connection's input stream that it wraps.
		if (mDataInputStream != null)
		{
			try {
				mDataInputStream.close();
			} catch (IOException e) 
			{
				Log.e(TAG, "Close Input Sequence Failed");
				e.printStackTrace();
			}
		}
		mStreamSplit = null;
		// With mBoundary null, any later getMJSequence call returns null at once.
		mBoundary = null;
	
	}

}

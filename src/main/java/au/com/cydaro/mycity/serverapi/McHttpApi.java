/*
 * Wraps the app's server scripts as Java calls that send HTTP requests and return the parsed XML
 * reply as a DOM Document. Most public methods only join one of the application's base URL
 * constants with a script name and hand the caller's McHttpParam list to one of three private
 * senders: requestGet (query string, parsed reply), requestPost (form body, parsed reply) or
 * requestGetNoResponse (status check only). The upload and profile methods instead write a
 * multipart/form-data body by hand with a fixed boundary and parse the reply themselves.
 * downloadData is the one raw-stream call and records the reported size in the shared fileLength
 * field, which each such call overwrites. A status other than 200 in downloadData or the three
 * senders becomes McHttpApiException.
 */
package au.com.cydaro.mycity.serverapi;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import au.com.cydaro.mycity.datamodel.CPollAnswer;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycityko.MyCityApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class McHttpApi
{
	/**
	 * Set by the constructor and by setCurrentLang and read back by getCurrentLang; none of the
	 * request methods in this class read it.
	 */
	private String currentLang;
	/**
	 * Carries the server's status message and code as text. Because it is a non-static inner
	 * class, each instance is tied to an enclosing McHttpApi, which the new expressions inside
	 * this class supply implicitly.
	 */
	public class McHttpApiException extends Exception
	{
		private static final long serialVersionUID = -7870413988297769220L;
		
		public McHttpApiException(String errorMessage)
		{
			super(errorMessage);
		}

		/**
		 * Delegates to the one-argument constructor with a fixed generic message for cases with no
		 * server detail to report.
		 */
		public McHttpApiException()
		{
			this("Web Server Error.");
		}
	}
	
	/**
	 * Byte count from the most recent downloadData call. It is -1 after construction, at the start
	 * of every download and whenever the server sends no usable Content-Length. Because there is
	 * one field per instance, a second download on the same object replaces the first value.
	 */
	public int fileLength;
	
	/**
	 * fileLength starts at -1, the same value later used for an unknown length.
	 */
	public McHttpApi(String currLang)
	{
		currentLang = currLang;
		fileLength = -1;
	}
	
	/**
	 * Opens a GET with redirects followed and, once the status is 200, returns the body stream for
	 * the caller to read. The caller owns that stream and must close it; the connection stays open
	 * so the stream can be read. Read fileLength right after this call to learn the expected size.
	 */
	public InputStream downloadData(String strUrl) throws McHttpApiException, IOException
	{
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		// Reset before connecting, so a call that throws before the header arrives leaves -1
		// rather than the previous download's size.
		fileLength = -1;
		URL url = new URL(strUrl);
		conn = (HttpURLConnection)url.openConnection();
		if(conn != null)
		{
			conn.setAllowUserInteraction(false);
			// With redirects followed, the status checked below belongs to the final response, not
			// the first hop.
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
		
			conn.connect();
			// getResponseCode blocks until the status line arrives.
			int responseCode=conn.getResponseCode();
			if(responseCode != HttpURLConnection.HTTP_OK) 
			{
				// Example: a 404 reply whose message is "Not Found" produces the text "Not Found
				// (Error code : 404)".
				throw(new McHttpApiException(String.format("%s (Error code : %d)", conn.getResponseMessage(), responseCode)));
			}
			
			// getContentLength returns -1 when the header is missing or the length exceeds
			// Integer.MAX_VALUE, so callers must handle -1 before using it as a size.
			fileLength= conn.getContentLength();
			inputStream = conn.getInputStream();
		}
		
		return inputStream;
	}
	
	/**
	 * Reads the XML answer of an opened connection and disconnects it, also when the answer is
	 * not HTTP 200 (then McHttpApiException is thrown) or does not parse.
	 */
	private Document readDocument(HttpURLConnection conn) throws Exception
	{
		try
		{
			// For the GET senders this call is what actually sends the request; for requestPost
			// the body has already been written and closed, so the status reflects the full
			// request.
			int responseCode=conn.getResponseCode();
			if(responseCode != HttpURLConnection.HTTP_OK) 
			{
				throw(new McHttpApiException(String.format("%s (Error code : %d)", conn.getResponseMessage(), responseCode)));
			}
		
			InputStream inputStream = conn.getInputStream();
		
			// A fresh factory and builder are created on every call, so no parser state is shared
			// between requests.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The whole stream is parsed here, before the finally block disconnects, so the
			// returned Document stays usable after the connection is gone.
			return builder.parse(inputStream);
		}
		finally
		{
			conn.disconnect();
		}
	}

	/**
	 * Appends the parameters to the address as a query string, sends a GET and returns the parsed
	 * XML reply through readDocument, which also performs the status check and the disconnect.
	 */
	private Document requestGet(String _urlString, ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		HttpURLConnection conn = null;
		Document doc = null;
		StringBuffer sb = new StringBuffer();
		sb.append(_urlString);
		// The '?' is appended even for an empty list, so a call with no parameters requests an
		// address ending in '?'.
		sb.append("?");
		
		// Each non-null entry adds var, '=', its URL-encoded value and '&'; null entries are
		// skipped, and a null var or value only drops that piece. Example: [(id,"a b"),(q,null)]
		// turns ".../getinit.php" into ".../getinit.php?id=a+b&q=&". Only values are encoded, so
		// names must already be URL-safe.
		for (int i = 0; i < _params.size(); i++)
		{
			McHttpParam param = _params.get(i);
			if(param != null)
			{
				if(param.var != null)
				{
					sb.append(param.var);
					sb.append("=");
				}
				if(param.value != null)
				{
					sb.append(URLEncoder.encode(param.value, "UTF-8"));
				}
				sb.append("&");
			}
		} //end for(int i = 0; i < _params.size(); i++)
		
		// The full address, values included, goes to the debug log under the app's tag.
		Log.d(CMcConstant.TAG, sb.toString());
		
		URL url = new URL(sb.toString());
		conn = (HttpURLConnection)url.openConnection();
		if(conn != null)
		{
			// The ten-second limit covers only opening the connection; no read timeout is set, so
			// a server that accepts the connection and then stalls holds the calling thread until
			// the connection drops.
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			conn.setDoOutput(true);
			conn.setDoInput(true);
		
			// readDocument throws McHttpApiException for any status other than 200 and always
			// disconnects.
			doc = readDocument(conn);
		}
		
		return doc;
	}
	
	/**
	 * Builds the address the same way as requestGet but never reads the reply body; only the
	 * status matters, and the connection is disconnected in finally whether or not the status
	 * check throws.
	 */
	private void requestGetNoResponse(String _urlString, ArrayList<McHttpParam> _params) throws Exception
	{
		HttpURLConnection conn = null;
		StringBuffer sb = new StringBuffer();
		sb.append(_urlString);
		sb.append("?");
		
		for (int i = 0; i < _params.size(); i++)
		{
			McHttpParam param = _params.get(i);
			if(param != null)
			{
				if(param.var != null)
				{
					sb.append(param.var);
					sb.append("=");
				}
				if(param.value != null)
				{
					sb.append(URLEncoder.encode(param.value, "UTF-8"));
				}
				sb.append("&");
			}
		} //end for(int i = 0; i < _params.size(); i++)
		
		Log.d(CMcConstant.TAG, sb.toString());
		
		URL url = new URL(sb.toString());
		conn = (HttpURLConnection)url.openConnection();
		if(conn != null)
		{
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			conn.setDoOutput(true);
			conn.setDoInput(true);
		
			try
			{
				// Asking for the status sends the request and waits for the reply line; nothing
				// further is read.
				int responseCode=conn.getResponseCode();
				if(responseCode != HttpURLConnection.HTTP_OK) 
				{
					throw(new McHttpApiException(String.format("%s (Error code : %d)", conn.getResponseMessage(), responseCode)));
				}
			}
			finally
			{
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Sends the parameters as an application/x-www-form-urlencoded body instead of a query string
	 * and returns the parsed reply. Unlike requestGet, entries are not null-checked:
	 * String.valueOf turns a null value into the text null, and a null entry throws
	 * NullPointerException.
	 */
	private Document requestPost(String _urlString, ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		Document doc = null;
		HttpURLConnection conn = null;
		StringBuffer sb = new StringBuffer();
		// Example: [(id,"7"),(t,"café")] builds the body "id=7&t=caf%C3%A9&", with the trailing
		// '&' always present.
		for (int i = 0; i < _params.size(); i++)
		{
			sb.append(_params.get(i).var);
			sb.append("=");
			sb.append(URLEncoder.encode(String.valueOf(_params.get(i).value), "UTF-8"));
			sb.append("&");
		} // end for (int i = 0; i < _params.size(); i++)
		
		// The log shows the body in query form after the address, so the line reads like a GET URL
		// even though the request is a POST.
		Log.d(CMcConstant.TAG, String.format("%s?%s", _urlString, sb.toString()));
		
		URL url = new URL(_urlString);
		conn = (HttpURLConnection)url.openConnection();
		if(conn != null)
		{
			conn.setConnectTimeout(10000);
			conn.setDefaultUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			
			// The body must be written and the writer closed before readDocument runs, because its
			// getResponseCode call finishes the request and reads the reply; closing the writer
			// also closes the connection's output stream.
			OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			PrintWriter pw = new PrintWriter(out);
			pw.write(sb.toString());
			pw.flush();
			pw.close();
			out.close();
		
			doc = readDocument(conn);
		}
		return doc;
	}
	
	/**
	 * Sends userid, passwd and an image file as one multipart POST to the profile image script and
	 * parses the XML reply. Each part starts with "--" plus the boundary and CRLF, then a
	 * Content-Disposition header, a blank line, the value and CRLF; the body ends with "--" plus
	 * the boundary plus "--".
	 */
	public Document registerProfilePicture(File _uploadFile, String _userId, String _passwd) throws Exception
	{
		Document doc = null;
		HttpURLConnection connection = null;
		FileInputStream fStream = null;
		try {  
			// The boundary must not appear inside any part's bytes; every multipart method in this
			// class uses this same value.
			String BOUNDARY =  "*****";
			StringBuffer sb = new StringBuffer();
			sb.append(MyCityApplication.SECURE_URL);
			sb.append("user_profile_image.php");
			
			URL url = new URL(sb.toString());
			connection = (HttpURLConnection) url.openConnection();  
			connection.setDoInput(true);  
			connection.setDoOutput(true);  
			connection.setUseCaches(false);  
			  
			connection.setRequestMethod("POST");  
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);
			
			// DataOutputStream.writeBytes writes only the low eight bits of each char, so it is
			// used for ASCII framing while text values go through getBytes("UTF-8").
			DataOutputStream dos = new DataOutputStream( connection.getOutputStream() );  
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"userid\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.write(_userId.getBytes("UTF-8"));
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"passwd\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.write(_passwd.getBytes("UTF-8"));
			dos.writeBytes("\r\n");
			
			fStream = new FileInputStream(_uploadFile);  
			dos.writeBytes("--" + BOUNDARY + "\r\n");  
			
			// The filename sent is the full local path from getPath, not just the file's own name.
			dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"" + _uploadFile.getPath() + "\"" + "\r\n");  
			dos.writeBytes("\r\n");  
			// Copies the file in chunks of at most 1024 bytes, each sized by what available()
			// reports at that moment, until a read returns no bytes.
			int bufferSize = Math.min(fStream.available(), 1024);
			byte[] buffer = new byte[bufferSize];    
			  
			int length = fStream.read(buffer, 0, bufferSize);  
			while(length > 0){  
				dos.write(buffer, 0, length);  
				bufferSize = Math.min(fStream.available(), 1024);  
				length = fStream.read(buffer, 0, bufferSize);  
			}  
			dos.writeBytes("\r\n");  
			dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");  
			
			// Closing here and again in finally is harmless, since close has no effect on an
			// already closed stream.
			fStream.close();  
			dos.flush();  
			// getInputStream sends the body and waits for the reply. The status is not compared
			// with 200 here; HttpURLConnection throws IOException from getInputStream for 4xx and
			// 5xx statuses, so those arrive as IOException rather than McHttpApiException.
			InputStream is = connection.getInputStream();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(is);

			
			// The output stream is closed only after the reply is parsed; if anything throws
			// first, finally still closes the file and disconnects.
			dos.close();  
		} catch(Exception e) {  
			// Rethrows unchanged; the try exists so that finally runs cleanup on every path.
			throw e;
		} finally {
			if(fStream != null)
				fStream.close();
			if(connection != null)
				connection.disconnect();
		}
		
		return doc;
	}
	
	/**
	 * Uses the same multipart layout as registerProfilePicture, adds shop_seq_no and fname parts,
	 * and reads the file from a content Uri through the ContentResolver, so the source need not
	 * have a filesystem path.
	 */
	public Document doArchiveFileUpload(Context _context, Uri uri, String fileName, String _userId, String _passwd, int _shopId) throws Exception
	{
		Document doc = null;
		HttpURLConnection connection = null;
		InputStream fStream = null;
		try {  
			String BOUNDARY =  "*****";
			StringBuffer sb = new StringBuffer();
			sb.append(MyCityApplication.SECURE_URL);
			sb.append("user_add_archive_file.php");
			
			URL url = new URL(sb.toString());
			connection = (HttpURLConnection) url.openConnection();  
			connection.setDoInput(true);  
			connection.setDoOutput(true);  
			connection.setUseCaches(false);  
			  
			connection.setRequestMethod("POST");  
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);
			
			DataOutputStream dos = new DataOutputStream( connection.getOutputStream() );  
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"userid\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.write(_userId.getBytes("UTF-8"));
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"passwd\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.write(_passwd.getBytes("UTF-8"));
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"shop_seq_no\""+"\r\n");
			dos.writeBytes("\r\n");
			// The shop id's decimal digits are ASCII, so writeBytes sends them unchanged; 125
			// becomes the three bytes "125".
			dos.writeBytes(String.valueOf(_shopId));
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"fname\""+"\r\n");
			dos.writeBytes("\r\n");
			// A null or empty fileName leaves fname with an empty value, but the part itself is
			// still sent.
			if(fileName != null && fileName.length() > 0)
				dos.write(fileName.getBytes("UTF-8"));
			dos.writeBytes("\r\n");
			
			fStream = _context.getContentResolver().openInputStream(uri);
			dos.writeBytes("--" + BOUNDARY + "\r\n");  
			// The header uses the given fileName; a null fileName is concatenated as the text
			// null.
			dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"" + "\r\n");  
			dos.writeBytes("\r\n");  
			// A fixed 1024-byte buffer is used here; read returns -1 at the end of the content,
			// which ends the loop.
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];    
			  
			int length = fStream.read(buffer, 0, bufferSize);  
			while(length > 0){  
				dos.write(buffer, 0, length);  
				length = fStream.read(buffer, 0, bufferSize);  
			}  
			dos.writeBytes("\r\n");  
			dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");  
			
			fStream.close();  
			dos.flush();  
			InputStream is = connection.getInputStream();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(is);

			dos.close();
		} catch(Exception e) {  
			throw e;
		} finally {
			if(fStream != null)
				fStream.close();
			if(connection != null)
				connection.disconnect();
		}
		
		return doc;
	}
	
	/**
	 * Uploads one image for a shop item. _storeType picks the script: 0 sends to
	 * user_add_shop_image.php, and any other value, such as 1 or -1, sends to
	 * user_add_personal_image.php; both receive the same parts in the same order.
	 */
	public Document doImageFileUpload(File _uploadFile, String _userId, String _passwd, int _shopId, int _storeType) throws Exception
	{
		Document doc = null;
		HttpURLConnection connection = null;
		FileInputStream fStream = null;
		try {  
			String BOUNDARY =  "*****";
			StringBuffer sb = new StringBuffer();
			sb.append(MyCityApplication.SECURE_URL);
			if(_storeType == 0)
				sb.append("user_add_shop_image.php");
			else
				sb.append("user_add_personal_image.php");
			
			URL url = new URL(sb.toString());
			connection = (HttpURLConnection) url.openConnection();  
			connection.setDoInput(true);  
			connection.setDoOutput(true);  
			connection.setUseCaches(false);  
			  
			connection.setRequestMethod("POST");  
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);
			
			DataOutputStream dos = new DataOutputStream( connection.getOutputStream() );  
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"userid\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.write(_userId.getBytes("UTF-8"));
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"passwd\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.write(_passwd.getBytes("UTF-8"));
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"shop_seq_no\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(String.valueOf(_shopId));
			dos.writeBytes("\r\n");
			
			fStream = new FileInputStream(_uploadFile);  
			dos.writeBytes("--" + BOUNDARY + "\r\n");  
			
			dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"" + _uploadFile.getPath() + "\"" + "\r\n");  
			dos.writeBytes("\r\n");  
			// Same chunked copy as in registerProfilePicture: up to 1024 bytes per read, sized by
			// available().
			int bufferSize = Math.min(fStream.available(), 1024);
			byte[] buffer = new byte[bufferSize];    
			  
			int length = fStream.read(buffer, 0, bufferSize);  
			while(length > 0){  
				dos.write(buffer, 0, length);  
				bufferSize = Math.min(fStream.available(), 1024);  
				length = fStream.read(buffer, 0, bufferSize);  
			}  
			dos.writeBytes("\r\n");  
			dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");  
			
			fStream.close();  
			dos.flush();  
			InputStream is = connection.getInputStream();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(is);

			
			dos.close();  
		} catch(Exception e) {  
			throw e;
		} finally {
			if(fStream != null)
				fStream.close();
			if(connection != null)
				connection.disconnect();
		}
		
		return doc;
	}
	
	/**
	 * Sends one poll answer, its text and its image together, with the poll id in pad_seqno and
	 * the answer's position in index. The file path comes from the answer's CShopImage, so an
	 * answer with no image throws NullPointerException before any connection is opened.
	 */
	public Document doPollAnswerUpload(CPollAnswer _pollAnswer, String _userId, String _passwd, int _pollId, int _index) throws Exception
	{
		Document doc = null;
		HttpURLConnection connection = null;
		FileInputStream fStream = null;
		try {  
			CShopImage pollImage = _pollAnswer.getAnswerImage();
			File _uploadFile = new File(pollImage.getImageFullPath());
			
			String BOUNDARY =  "*****";
			StringBuffer sb = new StringBuffer();
			sb.append(MyCityApplication.SECURE_URL);
			sb.append("user_add_poll_answer.php");
			
			URL url = new URL(sb.toString());
			connection = (HttpURLConnection) url.openConnection();  
			connection.setDoInput(true);  
			connection.setDoOutput(true);  
			connection.setUseCaches(false);  
			  
			connection.setRequestMethod("POST");  
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);
			
			DataOutputStream dos = new DataOutputStream( connection.getOutputStream() );  
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"userid\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.write(_userId.getBytes("UTF-8"));
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"passwd\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.write(_passwd.getBytes("UTF-8"));
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"pad_seqno\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(String.valueOf(_pollId));
			dos.writeBytes("\r\n");
			// URL-encoding turns the answer into ASCII, so writeBytes sends it without loss; "yes
			// please" is sent as "yes+please", and the server receives the encoded form, not the
			// raw text.
			String strUTF8Poll=URLEncoder.encode(_pollAnswer.getAnswerText(), "UTF-8");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"answer\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(strUTF8Poll);
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"index\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(String.valueOf(_index));
			dos.writeBytes("\r\n");
			
			// The image part comes last, after all text parts, and is followed by the closing
			// boundary.
			fStream = new FileInputStream(_uploadFile);  
			dos.writeBytes("--" + BOUNDARY + "\r\n");  
			dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"" + _uploadFile.getPath() + "\"" + "\r\n");  
			dos.writeBytes("\r\n");  
			int bufferSize = Math.min(fStream.available(), 1024);
			byte[] buffer = new byte[bufferSize];    
			  
			int length = fStream.read(buffer, 0, bufferSize);  
			while(length > 0){  
				dos.write(buffer, 0, length);  
				bufferSize = Math.min(fStream.available(), 1024);  
				length = fStream.read(buffer, 0, bufferSize);  
			}  
			dos.writeBytes("\r\n");  
			dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");  
			
			fStream.close();  
			dos.flush();  
			InputStream is = connection.getInputStream();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(is);

			dos.close();  
		} catch(Exception e) {  
			throw e;
		} finally {
			if(fStream != null)
				fStream.close();
			if(connection != null)
				connection.disconnect();
		}
		
		return doc;
	}
	
	//------------------------getInitData-------------------------------
	public Document getInitData(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// The init call and updateDevice below are the only calls built on INIT_URL.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.INIT_URL);
		sb.append("getinit.php");
		
		return requestGet(sb.toString(), _params);
	}
	/**
	 * Sent as a GET through requestGet, so the caller's values end up in the query string and the
	 * debug log.
	 */
	public Document updateDevice(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.INIT_URL);
		sb.append("update_device.php");
		
		return requestGet(sb.toString(), _params);
	}
	/**
	 * Like and collect updates go to SECURE_URL over GET; each returns the parsed reply and throws
	 * McHttpApiException on a status other than 200.
	 */
	public Document updateLikeStatus(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("update_like.php");
		
		return requestGet(sb.toString(), _params);
	}
	public Document updateCollectStatus(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("update_collect.php");
		
		return requestGet(sb.toString(), _params);
	}
	/**
	 * Of the list calls in this group, categories, single item, search and home use BASE_URL;
	 * board, filtered shop, comment, group, notification and collection lists use SECURE_URL.
	 */
	public Document getCategories(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.BASE_URL);
		sb.append("getcatelist.php");
		
		return requestGet(sb.toString(), _params);
	}
	public Document getMyBoardList(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_get_myboard.php");
		
		return requestGet(sb.toString(), _params);
	}
	public Document getFilterShopList(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("getitemlistwfilter.php");
		
		return requestGet(sb.toString(), _params);
	}
	/**
	 * Requests one item through the same GET path; which item is chosen depends only on the
	 * parameters the caller supplies.
	 */
	public Document getShopItem(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.BASE_URL);
		sb.append("getserviceitem.php");
		
		return requestGet(sb.toString(), _params);
	}
	public Document getSearchShop(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.BASE_URL);
		sb.append("getsearchlist.php");
		
		return requestGet(sb.toString(), _params);
	}
	/**
	 * A GET to SECURE_URL like the board and filter lists above; the reply is returned unparsed
	 * beyond the DOM.
	 */
	public Document getCmtItemList(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("cmtitemlist.php");
		
		return requestGet(sb.toString(), _params);
	}
	public Document getGroupItemList(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("getgroupitemlist.php");
		
		return requestGet(sb.toString(), _params);
	}
	public Document getHomeList(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.BASE_URL);
		sb.append("gethomelist.php");
		
		return requestGet(sb.toString(), _params);
	}
	public Document getNotifList(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("getnotiflist.php");
		
		return requestGet(sb.toString(), _params);
	}
	public Document getNotifItemList(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("getnotifitemlist.php");
		
		return requestGet(sb.toString(), _params);
	}
	/**
	 * The last list call of this group; like the others it passes the list unchanged to
	 * requestGet.
	 */
	public Document getCollectionList(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("getcollectionlist.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//------------------------checked_in----------------------------
	public boolean checkedIn(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// Uses requestGetNoResponse, so true only means the server answered 200; any other status
		// or a network failure throws instead of returning false.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.BASE_URL);
		sb.append("checked_in.php");
		
		requestGetNoResponse(sb.toString(), _params);
		return true;
	}
	
	//------------------------user_check_userid-------------------------------
	public Document userCheckUserId(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// The user id check is the only user_ script under BASE_URL; every other user_ call in
		// this class uses SECURE_URL.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.BASE_URL);
		sb.append("user_check_userid.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//-------------------------user_register_user-------------------------------
	public Document userRegisterUser(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// Registration, login, SNS login, logout and deletion below are plain GETs, so their
		// values go into the URL and the debug log.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_register_user.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//------------------------user_login_user-------------------------------
	public Document userLoginUser(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_login_user.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//------------------------user_login_sns-------------------------------
	public Document userSNSLoginUser(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_login_sns.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//------------------------user_logout_user-------------------------------
	public Document userLogoutUser(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_logout_user.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//-------------------------user_delete_user-------------------------------
	public Document userDeleteUser(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_delete_user.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//-------------------------user_get_mycount-------------------------------
	public Document userGetMycount(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// Count, tap point and referral lookups are GETs to SECURE_URL returning the parsed reply.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_get_mycount.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//-------------------------user_get_mytappoint-------------------------------
	public Document userGetMyTapPoint(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_get_mytappoint.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//-------------------------user_tpoint-------------------------------
	public Document userTapPoint(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_tpoint.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//-------------------------referral-------------------------------
	public Document userGetMyReferral(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("referral.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//-------------------------detail_adv-------------------------------
	public Document detailAdvInfo(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// Advertisement detail is fetched over GET from SECURE_URL.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("detail_adv.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	
	//-------------------------user_get_board_review-------------------------------
	public Document getBoardReview(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// All five review methods POST to the same review script with identical code; the server
		// tells the operations apart only by the parameters the caller puts in the list.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_review.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------user_get_my_review-------------------------------
	public Document userGetMyReview(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_review.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------user_create_review_item-------------------------------
	public Document userCreateReviewItem(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_review.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------user_update_review_item-------------------------------
	public Document userUpdateReviewItem(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_review.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------user_report_item-------------------------------
	public void userReportUGC(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// The reply body is ignored and the method returns nothing; only a status other than 200
		// or a network failure is reported, as an exception.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_report_item.php");
		
		requestGetNoResponse(sb.toString(), _params);
	}
	
	//-------------------------user_delete_review_item-------------------------------
	public Document userDeleteReviewItem(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_review.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//------------------------user_get_mynote-------------------------------
	public Document userGetMyNote(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// The four note calls are GETs to SECURE_URL that return the parsed reply.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_get_mynote.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//------------------------user_read_note-------------------------------
	public Document userReadNote(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_read_note.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//------------------------user_send_note-------------------------------
	public Document userSendNote(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_send_note.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//------------------------user_delete_note-------------------------------
	public Document userDeleteNoteItem(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_delete_note.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//------------------------user_update_profile-------------------------------
	public Document userUpdateProfile(CUser _user) throws McHttpApiException, Exception
	{
		// Sends the whole profile as one multipart POST: userid and passwd, then uname, fn, ln,
		// gender, loc, email, phone and locale, plus an optional image part, and parses the XML
		// reply.
		Document doc = null;
		HttpURLConnection connection = null;
		FileInputStream fStream = null;
		try {  
			String BOUNDARY =  "*****";
			StringBuffer sb = new StringBuffer();
			sb.append(MyCityApplication.SECURE_URL);
			sb.append("user_update_profile.php");
			
			URL url = new URL(sb.toString());
			connection = (HttpURLConnection) url.openConnection();  
			connection.setDoInput(true);  
			connection.setDoOutput(true);  
			connection.setUseCaches(false);  
			  
			connection.setRequestMethod("POST");  
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);
			
			DataOutputStream dos = new DataOutputStream( connection.getOutputStream() );  
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"userid\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.write(_user.getUserId().getBytes("UTF-8"));
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"passwd\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.write(_user.getPasswd().getBytes("UTF-8"));
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"uname\""+"\r\n");
			dos.writeBytes("\r\n");
			{
				// The optional text fields uname, fn, ln and loc send an empty value when null or
				// empty, but their parts are always present.
				String strVal = _user.getUserName();
				if(strVal != null && strVal.length() > 0)
					dos.write(strVal.getBytes("UTF-8"));
			}
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"fn\""+"\r\n");
			dos.writeBytes("\r\n");
			{
				String strVal = _user.getFname();
				if(strVal != null && strVal.length() > 0)
					dos.write(strVal.getBytes("UTF-8"));
			}
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"ln\""+"\r\n");
			dos.writeBytes("\r\n");
			{
				String strVal = _user.getLname();
				if(strVal != null && strVal.length() > 0)
					dos.write(strVal.getBytes("UTF-8"));
			}
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"gender\""+"\r\n");
			dos.writeBytes("\r\n");
			// gender, email, phone and locale are written with writeBytes without a null check, so
			// each must be non-null, and each char is sent as its low eight bits rather than as
			// UTF-8.
			dos.writeBytes(_user.getGender());
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"loc\""+"\r\n");
			dos.writeBytes("\r\n");
			{
				String strVal = _user.getLocation();
				if(strVal != null && strVal.length() > 0)
					dos.write(strVal.getBytes("UTF-8"));
			}
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"email\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(_user.getEmail());
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"phone\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(_user.getPhone());
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"locale\""+"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(_user.getLocale());
			dos.writeBytes("\r\n");
			
			// The image part is added only when a local picture path is set, so an update without
			// a new picture sends just the text parts.
			String strImage = _user.getUserPictureLocal();
			if(strImage != null && strImage.length() > 0)
			{
				fStream = new FileInputStream(strImage);  
				dos.writeBytes("--" + BOUNDARY + "\r\n");  
				
				dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"" + strImage + "\"" + "\r\n");  
				dos.writeBytes("\r\n");  
				int bufferSize = Math.min(fStream.available(), 1024);
				byte[] buffer = new byte[bufferSize];    
				  
				int length = fStream.read(buffer, 0, bufferSize);  
				while(length > 0){  
					dos.write(buffer, 0, length);  
					bufferSize = Math.min(fStream.available(), 1024);  
					length = fStream.read(buffer, 0, bufferSize);  
				}  
				dos.writeBytes("\r\n");  
				
				fStream.close();  
			}
			
			// The closing boundary is written on both paths, so the body ends correctly with or
			// without the image.
			dos.writeBytes("--" + BOUNDARY + "--" + "\r\n"); 
			
			dos.flush();  
			InputStream is = connection.getInputStream();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// As in the upload methods, the status is not checked directly; a 4xx or 5xx reply
			// throws IOException from getInputStream.
			doc = builder.parse(is);

			
			dos.close();  
		} catch(Exception e) {  
			throw e;
		} finally {
			if(fStream != null)
				fStream.close();
			if(connection != null)
				connection.disconnect();
		}
		
		return doc;
	}
	
	//-------------------------user_update_user-------------------------------
	public Document userUpdateUser(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// Unlike userUpdateProfile, this sends the caller's parameter list over GET with no
		// multipart body.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_update_user.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//-------------------------user_add_shop-------------------------------
	public Document userAddShop(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// Shop, personal ad, event, photo and auth calls from here on use requestPost, so their
		// values travel in the form body; unlike GET, null entries are not skipped.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_add_shop.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------user_update_shop-------------------------------
	public Document userUpdateShop(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_update_shop.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------user_add_personal_ad-------------------------------
	public Document userAddPersonalAd(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_add_personal_ad.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------user_update_personal_ad-------------------------------
	public Document userUpdatePersonalAd(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_update_personal_ad.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------user_add_event-------------------------------
	public Document userAddEvent(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_add_event.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------user_update_event-------------------------------
	public Document userUpdateEvent(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_update_event.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------user_delete_shop-------------------------------
	public Document userDeleteShop(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_delete_shop.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------user_delete_photo-------------------------------
	public Document userDeletePhoto(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_delete_photo.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------user_delete_personal_ad-------------------------------
	public Document userDeletePersonalAd(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_delete_personal_ad.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------check_auth_shop-------------------------------
	public Document checkAuthShop(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("check_auth_shop.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//-------------------------user_action-------------------------------
	public void userAction(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// Like updateAdvLog, this checks only the status; userAction uses SECURE_URL and
		// updateAdvLog uses BASE_URL.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_action.php");
		
		requestGetNoResponse(sb.toString(), _params);
	}
	
	//-------------------------update_adv_log-------------------------------
	public void updateAdvLog(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.BASE_URL);
		sb.append("update_adv_log.php");
		
		requestGetNoResponse(sb.toString(), _params);
	}
	
	//------------------------getnsplist-------------------------------
	public Document getPublisherList(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// Publisher and ebook lists are GETs to BASE_URL.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.BASE_URL);
		sb.append("getnsplist.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//------------------------getnsclist-------------------------------
	public Document getEbookList(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.BASE_URL);
		sb.append("getnsclist.php");
		
		return requestGet(sb.toString(), _params);
	}
		
	//------------------------weather-------------------------------
	public Document getWeatherList(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		// An absolute address of an external weather service replaces the application's base URLs;
		// the caller's parameters are appended and logged as with any GET.
		sb.append("http://api.worldweatheronline.com/premium/v1/weather.ashx");
		
		return requestGet(sb.toString(), _params);
	}
	
	//------------------------user_add_poll-------------------------------
	public Document userAddPoll(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		// Creating a poll uses POST; reading its result below uses GET.
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_add_poll.php");
		
		return requestPost(sb.toString(), _params);
	}
	
	//------------------------user_poll_result-------------------------------
	public Document userPollResult(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_poll_result.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//------------------------getlocation-------------------------------
	public Document getLocationList(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		// Location list and user reset are GETs to SECURE_URL that return the parsed reply.
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("getlocation.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	//------------------------user_reset_user-------------------------------
	public Document resetUser(ArrayList<McHttpParam> _params) throws McHttpApiException, Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MyCityApplication.SECURE_URL);
		sb.append("user_reset_user.php");
		
		return requestGet(sb.toString(), _params);
	}
	
	
	/**
	 * Serialises a DOM node to text with a default identity Transformer; when the transformer
	 * cannot be created or the transform fails, it prints the stack trace and returns null, so
	 * callers must handle null.
	 */
	public static String xmlToString(Node node) {
        try {
            Source source = new DOMSource(node);
            StringWriter stringWriter = new StringWriter();
            Result result = new StreamResult(stringWriter);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(source, result);
            return stringWriter.getBuffer().toString();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return null;
    }

	public String getCurrentLang() {
		return currentLang;
	}

	/**
	 * Only stores the value; no request in this class reads it.
	 */
	public void setCurrentLang(String _currentLang) {
		this.currentLang = _currentLang;
	}
}

/*
 * Builds and sends MIME messages over SMTP through one shared instance. Callers fetch the
 * instance, optionally caching server, user and password, then call sendMessage; each overload
 * funnels into the InternetAddress-plus-headers version. That version checks its arguments,
 * creates a message with a fresh session and Date header, then nests parts from the inside out:
 * HTML, wrapped in multipart/related with inline parts, wrapped with a text alternative in
 * multipart/alternative, wrapped with attachments in multipart/mixed. Settings not cached fall
 * back to system properties when first needed.
 */
package com.dallatec.mail;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mailer{

	/**
	 * Shared instance, created lazily; both get methods are synchronised.
	 */
	private static Mailer instance=null;

	/**
	 * Creates the instance without touching the cached settings, so they come from system
	 * properties unless set elsewhere.
	 */
	public static synchronized Mailer get(){
		if (instance==null){
			instance=new Mailer();
		}
		return instance;
	}

	/**
	 * Overwrites all three cached settings on every call, even with null; a null value makes the
	 * matching getter read its system property on the next send.
	 */
	public static synchronized Mailer get(String smtpServer,String smtpUsername,String smtpPassword){
		if (instance==null){
			instance=new Mailer();
		}
		instance.cachedSMTP=smtpServer;
		instance.cachedUser=smtpUsername;
		instance.cachedPassword=smtpPassword;
		return instance;
	}

	protected String cachedSMTP=null,cachedUser=null,cachedPassword=null;

	protected Mailer() {}

	/**
	 * Parsing fromAddress can throw AddressException, a MessagingException, before any argument
	 * check runs.
	 */
	public void sendMessage(String fromAddress,DeliveryAddress[] toAddresses,String subject,String text,String html,InlineContent[] inlineContent,Attachment[] attachments) throws MessagingException{
		sendMessage(new InternetAddress(fromAddress),toAddresses,subject,text,html,inlineContent,attachments,null);
	}

	public void sendMessage(InternetAddress fromAddress,DeliveryAddress[] toAddresses,String subject,String text,String html,InlineContent[] inlineContent,Attachment[] attachments) throws MessagingException{
		sendMessage(fromAddress,toAddresses,subject,text,html,inlineContent,attachments,null);
	}
	
	public void sendMessage(String fromAddress,DeliveryAddress[] toAddresses,String subject,String text,String html,InlineContent[] inlineContent,Attachment[] attachments,HashMap<String,String> customHeaders) throws MessagingException{
		sendMessage(new InternetAddress(fromAddress),toAddresses,subject,text,html,inlineContent,attachments,customHeaders);
	}
	
	public void sendMessage(InternetAddress fromAddress,DeliveryAddress[] toAddresses,String subject,String text,String html,InlineContent[] inlineContent,Attachment[] attachments,HashMap<String,String> customHeaders) throws MessagingException{

		// At least one of text or html is required, and inline parts need html because they are
		// grouped with the HTML part.
		if ((html==null) && (text==null)){
			throw new IllegalArgumentException("Must specify a message!");
		}

		if ((html==null) && (inlineContent!=null)){
			throw new IllegalArgumentException("Inline content only applicable if HTML  content present");
		}
		
		// The session is built per message, so settings changed through get(...) apply to the next
		// send.
		Message message=getInitialisedMessage();

		message.setFrom(fromAddress);

		if ((toAddresses==null) || (toAddresses.length==0)){
			throw new IllegalArgumentException("Must have at least on delivery address");
		}

		// Any failure here, including a null entry, surfaces as IllegalArgumentException wrapping
		// the cause.
		for (DeliveryAddress address:toAddresses){
			try{
				message.addRecipient(address.getType(),address.getInternetAddress());
			}
			catch (Exception exc){
				throw new IllegalArgumentException("Invalid delivery address",exc);
			}
		}

		message.setSubject(subject);
		
		if (customHeaders!=null){
			for (Map.Entry<String, String> entry:customHeaders.entrySet()){
				// setHeader replaces existing values of the same name, so a custom Date header
				// overrides the one set when the message was created.
				message.setHeader(entry.getKey(),entry.getValue());
			}
		}
		
		// Reached with no html, so inline content is null too, given the check above; the body is
		// a single text/plain part.
		if ((html==null) && (attachments==null)){
			message.setText(text);
			Transport.send(message);
			return;
		}
				
		// HTML alone, or with an empty inline array, is sent as a single text/html part.
		if ((text==null) && ((inlineContent==null) || (inlineContent.length==0)) && (attachments==null)){
			message.setContent(html,"text/html");
			Transport.send(message);
			return;
		}
		
		// From here body holds the innermost part so far; each stage below wraps it in a multipart
		// inside a fresh MimeBodyPart.
		MimeBodyPart body=null;

		if (html!=null){
			MimeBodyPart htmlPart=new MimeBodyPart();
			htmlPart.setDataHandler(new DataHandler(html,"text/html"));
			body=htmlPart;
		}

		// An empty inline array skips the related wrapper.
		if ((inlineContent!=null) && (inlineContent.length>0)){
			MimeMultipart relOuter=new MimeMultipart("related");

			relOuter.addBodyPart(body); // html as first element of related

			// move to next level
			body=new MimeBodyPart();
			body.setContent(relOuter);

			// add the inline parts to the related
			for (InlineContent content: inlineContent){
				MimeBodyPart imagePart=new MimeBodyPart();
				imagePart.setDataHandler(new DataHandler(content.getData()));
				// Angle brackets are added here, so the stored cid must not contain them.
				imagePart.setHeader("Content-ID","<"+content.getCID()+">");

				relOuter.addBodyPart(imagePart);
			}
		}

		// With no html this branch is reached only when attachments exist, and the text part
		// itself becomes body.
		if (text!=null){
			MimeBodyPart textPart=new MimeBodyPart();
			textPart.setDataHandler(new DataHandler(text,"text/plain"));

			if (body==null){
				body=textPart;
			}
			else{
				// html body exists, add an alternative
				MimeMultipart altMulti=new MimeMultipart("alternative");
				// The text part comes before the HTML (or the related wrapper), the preferred last part.
				altMulti.addBodyPart(textPart);
				altMulti.addBodyPart(body);

				body=new MimeBodyPart();
				body.setContent(altMulti);
			}
		}

		// A non-null but empty array still yields a multipart/mixed holding only the body.
		if (attachments!=null){
			MimeMultipart attMulti=new MimeMultipart("mixed");
			attMulti.addBodyPart(body);

			body=new MimeBodyPart();
			body.setContent(attMulti);

			for (Attachment attachment:attachments){
				MimeBodyPart attachmentPart=new MimeBodyPart();
				attachmentPart.setDataHandler(new DataHandler(attachment.getData()));
				attachmentPart.setFileName(attachment.getFilename());
				attachmentPart.setDisposition(Part.ATTACHMENT);
				attMulti.addBodyPart(attachmentPart);
			}
		}

		try{
			// Single-part cases returned earlier, so body always wraps a multipart here; that
			// multipart becomes the message content and the wrapper part is dropped.
			message.setContent((MimeMultipart)body.getContent());
		}
		catch (IOException exc){
			exc.printStackTrace();
		}

		Transport.send(message);
	}

	/**
	 * Reads smtp.server lazily; if the property is absent the cache stays null and the next call
	 * reads it again, like the two getters below.
	 */
	protected String getSMTPServer(){
		if (cachedSMTP==null){
			cachedSMTP=System.getProperty("smtp.server");
		}
		return cachedSMTP;
	}

	protected String getSMTPPassword(){
		if (cachedPassword==null){
			cachedPassword=System.getProperty("smtp.password");
		}
		return cachedPassword;
	}

	protected String getSMTPUser(){
		if (cachedUser==null){
			cachedUser=System.getProperty("smtp.user");
		}
		return cachedUser;
	}

	public static boolean validateEmail(String address){
		try{
			new InternetAddress(address);
		}
		catch (Exception e){
			return false;
		}
		try{
			StringTokenizer st=new StringTokenizer(address,"@");
			if (st.countTokens()!=2){
				return false;
			}
			st=new StringTokenizer(address,".");
			if (st.countTokens()==1){
				return false;
			}
		}
		catch (Exception e){
			return false;
		}
		return true;
	}

	private Message getInitialisedMessage() throws MessagingException{
		MimeMessage message=new MimeMessage(getInitialisedSession());
		// Locale.ENGLISH keeps day and month names in English whatever the default locale, and the
		// Z pattern gives a numeric offset such as +0100.
		message.setHeader("Date",new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZ",Locale.ENGLISH).format(new Date()));
		return message;
	}

	private Session getInitialisedSession(){

		Properties props=new Properties();

		// A server must be cached or set as smtp.server, because Properties rejects a null value
		// with NullPointerException.
		props.put("mail.smtp.host",getSMTPServer());

		final String user=getSMTPUser();
		
		if (user!=null){
			props.put("mail.smtp.auth","true");
		}
		
		// Authentication is enabled only when a user is known; the password is fetched only when
		// the session asks for credentials, and may then still fall back to smtp.password.
		return Session.getInstance(props,(user==null)?null:new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication(){
				return new PasswordAuthentication(user,getSMTPPassword());
			}
		});
	}
}

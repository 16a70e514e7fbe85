/*
 * Tests Mailer by sending real SMTP traffic to an in-process GreenMail server and reading back
 * what it stored. Each test starts the server and gets a Mailer with no login, then inspects the
 * MIME tree of the received message: a single text or HTML part, multipart/alternative for text
 * with HTML, multipart/related for HTML with inline content, and multipart/mixed for attachments.
 * Other tests cover recipient types, headers, login settings that Mailer.get changes for every
 * instance, argument checks and address validation.
 */
package com.dallatec.mail;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.HashMap;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Sends through Mailer to GreenMail on 127.0.0.1:25, the stand-in for a real SMTP server, and
 * checks what it received.
 */
public class MailerTest{

	/**
	 * JUnit 4 builds a new test object for each test method, so each test gets its own server on
	 * port 25.
	 */
	private GreenMail greenMail=new GreenMail(new ServerSetup(25,"127.0.0.1","smtp"));

	private Mailer mailer;
	private DeliveryAddress[] to;

	@Before
	public void setUp() throws Exception{
		greenMail.start();
		// usesCurrentSettingsAndLogsInOnlyWithAUser sets these properties and never clears them,
		// so clearing here keeps them from reaching later tests.
		System.clearProperty("smtp.server");
		System.clearProperty("smtp.user");
		System.clearProperty("smtp.password");
		// A null user and password mean no SMTP login, which the server accepts until an account
		// is set up.
		mailer=Mailer.get("127.0.0.1",null,null);
		to=new DeliveryAddress[]{new DeliveryAddress("to@example.com",Message.RecipientType.TO)};
	}

	@After
	public void tearDown(){
		greenMail.stop();
	}

	/**
	 * The one message GreenMail received.
	 */
	private MimeMessage received(){
		MimeMessage[] messages=greenMail.getReceivedMessages();
		// Demands exactly one stored message, so a test that sends more than once must purge the
		// mailboxes in between.
		assertEquals(1,messages.length);
		return messages[0];
	}

	private static Multipart multipart(Part part,String type) throws Exception{
		// The actual content type is the failure message, so a wrong structure shows what was
		// built instead.
		assertTrue(part.getContentType(),part.isMimeType(type));
		return (Multipart)part.getContent();
	}

	@Test
	public void sendsPlainText() throws Exception{
		mailer.sendMessage("from@example.com",to,"Plain","Hello there",null,null,null);
		MimeMessage message=received();
		assertTrue(message.isMimeType("text/plain"));
		// The body is trimmed because the SMTP round trip may add a trailing line break.
		assertEquals("Hello there",((String)message.getContent()).trim());
		assertEquals("Plain",message.getSubject());
	}

	@Test
	public void sendsHtmlAloneAndAfterTextInAlternative() throws Exception{
		mailer.sendMessage("from@example.com",to,"Html",null,"<b>Hi</b>",null,null);
		assertTrue(received().isMimeType("text/html"));
		greenMail.purgeEmailFromAllMailboxes();

		// An empty inline array must give the same single HTML part as null.
		mailer.sendMessage("from@example.com",to,"Html",null,"<b>Hi</b>",new InlineContent[0],null);
		assertTrue(received().isMimeType("text/html"));
		greenMail.purgeEmailFromAllMailboxes();

		mailer.sendMessage("from@example.com",to,"Both","Hi","<b>Hi</b>",null,null);
		Multipart alternative=multipart(received(),"multipart/alternative");
		assertEquals(2,alternative.getCount());
		assertTrue(alternative.getBodyPart(0).isMimeType("text/plain"));
		assertTrue(alternative.getBodyPart(1).isMimeType("text/html"));
		assertEquals("<b>Hi</b>",alternative.getBodyPart(1).getContent());
	}

	@Test
	public void sendsInlineContentInRelatedAfterHtml() throws Exception{
		InlineContent logo=new InlineContent(new ByteArrayDataSource(new byte[]{1,2,3},"image/png"),"logo");
		mailer.sendMessage("from@example.com",to,"Inline","Hi","<img src=\"cid:logo\">",new InlineContent[]{logo},null);
		Multipart alternative=multipart(received(),"multipart/alternative");
		assertTrue(alternative.getBodyPart(0).isMimeType("text/plain"));
		// The related block is taken from the last alternative part, and the HTML inside it must
		// come before the image it refers to.
		Multipart related=multipart(alternative.getBodyPart(alternative.getCount()-1),"multipart/related");
		assertEquals(2,related.getCount());
		assertTrue(related.getBodyPart(0).isMimeType("text/html"));
		BodyPart image=related.getBodyPart(1);
		assertTrue(image.isMimeType("image/png"));
		// The Content-ID gets angle brackets around the name "logo", which the HTML refers to as
		// cid:logo.
		assertArrayEquals(new String[]{"<logo>"},image.getHeader("Content-ID"));
	}

	@Test
	public void sendsAttachmentsAfterBody() throws Exception{
		Attachment file=new Attachment(new ByteArrayDataSource("a,b","text/plain"),"data.txt");
		mailer.sendMessage("from@example.com",to,"Files","See attached",null,null,new Attachment[]{file});
		Multipart mixed=multipart(received(),"multipart/mixed");
		assertEquals(2,mixed.getCount());
		assertEquals("See attached",mixed.getBodyPart(0).getContent());
		BodyPart part=mixed.getBodyPart(1);
		assertEquals("data.txt",part.getFileName());
		assertEquals(Part.ATTACHMENT,part.getDisposition());
		assertEquals("a,b",part.getContent());
	}

	@Test
	public void addressesRecipientsBySenderTypeAndSetsHeaders() throws Exception{
		DeliveryAddress[] recipients={
			new DeliveryAddress("ann@example.com","Ann Lee",Message.RecipientType.TO),
			new DeliveryAddress("cc@example.com",Message.RecipientType.CC),
			new DeliveryAddress(new InternetAddress("bcc@example.com"),Message.RecipientType.BCC)};
		HashMap<String,String> headers=new HashMap<String,String>();
		headers.put("X-Campaign","spring");
		// Rounds down to whole seconds because the Date header has no milliseconds: 1234567 ms
		// becomes 1234000, so a send later in that same second still passes.
		long before=System.currentTimeMillis()/1000*1000;
		mailer.sendMessage(new InternetAddress("boss@example.com","The Boss"),recipients,"Hi","Text",null,null,null,headers);

		// One copy for each of the three recipients, though only two stand in the headers.
		MimeMessage[] copies=greenMail.getReceivedMessages();
		// The server stores one copy for each recipient delivery, and the BCC copy carries no
		// header naming that recipient.
		assertEquals(3,copies.length);
		MimeMessage message=copies[0];
		assertEquals(new InternetAddress("boss@example.com","The Boss"),message.getFrom()[0]);
		assertEquals(new InternetAddress("ann@example.com","Ann Lee"),message.getRecipients(Message.RecipientType.TO)[0]);
		assertEquals(new InternetAddress("cc@example.com"),message.getRecipients(Message.RecipientType.CC)[0]);
		assertNull(message.getHeader("Bcc"));
		// A null delimiter returns only the first value of the header.
		assertEquals("spring",message.getHeader("X-Campaign",null));
		Date sent=message.getSentDate();
		assertTrue(sent.getTime()>=before && sent.getTime()<=System.currentTimeMillis());
	}

	@Test
	public void usesCurrentSettingsAndLogsInOnlyWithAUser() throws Exception{
		greenMail.setUser("user@example.com","user","secret");
		mailer.sendMessage("from@example.com",to,"Anonymous","Hi",null,null,null);
		assertEquals(1,greenMail.getReceivedMessages().length);

		Mailer.get("127.0.0.1","user","secret").sendMessage("from@example.com",to,"Login","Hi",null,null,null);
		assertEquals(2,greenMail.getReceivedMessages().length);

		// The result is dropped on purpose: the test expects the earlier mailer instance to pick
		// up the wrong password, so Mailer.get changes settings shared by every instance.
		Mailer.get("127.0.0.1","user","wrong");
		try{
			mailer.sendMessage("from@example.com",to,"Refused","Hi",null,null,null);
			fail("a wrong password must not log in");
		}
		catch (AuthenticationFailedException expected){
		}

		System.setProperty("smtp.server","127.0.0.1");
		System.setProperty("smtp.user","user");
		System.setProperty("smtp.password","secret");
		// Null arguments make Mailer.get read the smtp.* system properties, which Mailer.get()
		// with no arguments then uses.
		Mailer.get(null,null,null);
		Mailer.get().sendMessage("from@example.com",to,"Properties","Hi",null,null,null);
		assertEquals(3,greenMail.getReceivedMessages().length);
	}

	@Test
	public void refusesMalformedCalls() throws Exception{
		InlineContent[] inline={new InlineContent(new ByteArrayDataSource(new byte[]{1},"image/png"),"x")};
		// Messages are matched exactly, so any change to the wording in Mailer breaks these
		// checks.
		assertRefused("Must specify a message!",to,null,null,null);
		assertRefused("Inline content only applicable if HTML  content present",to,"Hi",null,inline);
		assertRefused("Must have at least on delivery address",null,"Hi",null,null);
		assertRefused("Must have at least on delivery address",new DeliveryAddress[0],"Hi",null,null);
		try{
			// The sender is parsed before sending, so an unparsable address raises
			// AddressException instead of IllegalArgumentException.
			mailer.sendMessage("not an address@",to,"Hi","Hi",null,null,null);
			fail("an unparsable sender must be refused");
		}
		catch (AddressException expected){
		}
		// None of the refused calls may reach the server.
		assertEquals(0,greenMail.getReceivedMessages().length);
	}

	/**
	 * Sends with a fixed sender and subject and no attachments, and passes only if
	 * IllegalArgumentException carries exactly the given reason.
	 */
	private void assertRefused(String reason,DeliveryAddress[] recipients,String text,String html,InlineContent[] inline) throws Exception{
		try{
			mailer.sendMessage("from@example.com",recipients,"Hi",text,html,inline,null);
			fail(reason);
		}
		catch (IllegalArgumentException expected){
			assertEquals(reason,expected.getMessage());
		}
	}

	@Test
	public void validatesAddresses(){
		assertTrue(Mailer.validateEmail("someone@example.com"));
		// A domain without a dot is rejected, as are a quoted local part holding "@" and an
		// address with a space.
		assertFalse(Mailer.validateEmail("someone@localhost"));
		assertFalse(Mailer.validateEmail("\"a@b\"@example.com"));
		assertFalse(Mailer.validateEmail("some one@example.com"));
	}
}

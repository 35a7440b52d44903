/*
 * Tests DorrerioEmailSender end to end against an in-process GreenMail SMTP server that has one
 * user, sender@localhost with password secret. One test runs main with the shipped properties. The
 * other writes its own properties file, then calls initProps before sendEmail. Each test checks
 * the received MIME messages for headers, recipients and body parts.
 */
package com.dorrerio.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class DorrerioEmailSenderTest
{
	/**
	 * The rule starts a fresh server for each test, so received-message counts never carry over
	 * between tests.
	 */
	@Rule
	public GreenMailRule mGreenMail = new GreenMailRule(ServerSetupTest.SMTP)
		.withConfiguration(GreenMailConfiguration.aConfig().withUser("sender@localhost", "secret"));

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	// The program with the shipped EmailSender.properties: To, CC, subject, body and attachment
	@Test
	public void mainSendsShippedProperties() throws Exception
	{
		// The server takes mail only after login with the shipped username and password
		MessageDeliveryHandler mDeliver = mGreenMail.getUserManager().getMessageDeliveryHandler();
		// The original handler gets a message only when the session has authentication state;
		// otherwise the lambda returns null.
		mGreenMail.getUserManager().setMessageDeliveryHandler((pMessage, pAddress) ->
			pMessage.getAuthenticationState() == null ? null : mDeliver.handle(pMessage, pAddress));

		DorrerioEmailSender.main(new String[0]);

		MimeMessage[] mReceived = mGreenMail.getReceivedMessages();
		// Three copies arrive: one for each of the two To addresses and one for the Cc address.
		assertEquals(3, mReceived.length);

		MimeMessage mMessage = mReceived[0];
		// getHeader joins repeated header values with the given delimiter, giving one comparable
		// string.
		assertEquals("first@localhost, second@localhost", mMessage.getHeader("To", ", "));
		assertEquals("copy@localhost", mMessage.getHeader("Cc", ", "));
		assertEquals("Test email", mMessage.getSubject());

		// Part 0 is the text body and part 1 is the attachment.
		Multipart mp = (Multipart) mMessage.getContent();
		assertEquals(2, mp.getCount());
		assertEquals("Hello from DorrerioEmailSender.", GreenMailUtil.getBody(mp.getBodyPart(0)));
		assertEquals("README.md", mp.getBodyPart(1).getFileName());
	}

	// A caller's own properties without CC and attachment: one body part, no Cc
	@Test
	public void sendEmailWithoutCCAndAttachment() throws Exception
	{
		File mProps = mFolder.newFile("plain.properties");
		FileWriter out = new FileWriter(mProps);
		// Port 3025 is where ServerSetupTest.SMTP listens.
		out.write("mail.username=sender@localhost\nmail.password=secret\nmail.smtp.host=localhost\nmail.smtp.port=3025\n"
			+ "mail.to.list=only@localhost\nmail.msg.subject=Plain\nmail.msg.body=Just text\n");
		// Closing flushes the writer so initProps reads the full file.
		out.close();

		DorrerioEmailSender es = new DorrerioEmailSender();
		es.initProps(mProps.getPath());
		es.sendEmail();

		MimeMessage[] mReceived = mGreenMail.getReceivedMessages();
		assertEquals(1, mReceived.length);
		// getRecipients returns null when the message has no Cc header.
		assertNull(mReceived[0].getRecipients(Message.RecipientType.CC));
		assertEquals(1, ((Multipart) mReceived[0].getContent()).getCount());
	}
}

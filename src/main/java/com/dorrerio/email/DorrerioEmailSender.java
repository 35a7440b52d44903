/*
 * Reads SMTP settings, recipients, subject, body and an optional attachment path from a properties
 * file, then sends one multipart message over authenticated SMTP. main creates an instance, calls
 * initProps and then sendEmail. sendEmail relies on the fields that initProps fills, so the calls
 * must come in that order. getEmailList splits recipient strings on ';' into address arrays. Any
 * load, address or send failure prints an error and ends the process with exit code 1.
 */
package com.dorrerio.email;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class DorrerioEmailSender
{
	private String mToList;
	private String mCCList;
	private String mEmailBody;
	private String mUsername;
	private String mPassword;
	private String mSmtpHost;
	private String mSmtpPort;
	private String mEmailSubject;
	private String mEmailAttachment;

	/**
	 * Set only when sendEmail finds an attachment path; it holds that file for building the
	 * attachment part.
	 */
	private File mAttachmentFile;

	// Initialize mail props and parameters
	public void initProps(String pPropertyFile)
	{
		Properties prop = new Properties();

		try
		{
			FileInputStream in = new FileInputStream(pPropertyFile);
			prop.load(in);
			in.close();
		} 
		catch (FileNotFoundException e)
		{
			System.err.println("[ERROR] " + e.getMessage());
			// Exiting here means the field assignments below never run against an empty
			// Properties.
			System.exit(1);
		} 
		catch (IOException e)
		{
			System.err.println("[ERROR] " + e.getMessage());
			System.exit(1);
		}

		// Keys missing from the file leave the matching field null, since getProperty returns null
		// for them.
		mUsername = prop.getProperty("mail.username");
		mPassword = prop.getProperty("mail.password");
		mSmtpHost = prop.getProperty("mail.smtp.host");
		mSmtpPort = prop.getProperty("mail.smtp.port");
		mToList = prop.getProperty("mail.to.list");
		mCCList = prop.getProperty("mail.cc.list");
		mEmailSubject = prop.getProperty("mail.msg.subject");
		mEmailBody = prop.getProperty("mail.msg.body");
		mEmailAttachment = prop.getProperty("mail.msg.attachment");
	}

	// Get ';' separated list of email addresses, convert it to InternetAddress array
	private InternetAddress[] getEmailList(String pList)
	{
		String[] mList = null;
		InternetAddress[] mInetList = null;

		// A null list, meaning the key was absent from the file, yields null, which sendEmail
		// passes to setRecipients for that field.
		if(pList != null)
		{
			mList = pList.split(";");
		
			mInetList = new InternetAddress[mList.length];
		
			for(int i = 0; i < mList.length; i++) 
			{
				try
				{
					mInetList[i] = new InternetAddress(mList[i]);
				} 
				catch (AddressException e)
				{
					System.err.println("[ERROR] " + e.getMessage());
					System.exit(1);
				}
			}
		
			return mInetList;
		}
		else
			return mInetList;
	}

	// Sends email with attachment if exists
	public void sendEmail()
	{
		Message message;
		try
		{
			Properties prop = new Properties();

			prop.put("mail.smtp.host", mSmtpHost);
			prop.put("mail.smtp.port", mSmtpPort);
			// Authentication is on, so the Session asks the Authenticator below for the username
			// and password from the properties file; STARTTLS is explicitly off.
			prop.put("mail.smtp.auth", "true");
			prop.put("mail.smtp.starttls.enable", "false");

			Session session = Session.getInstance(prop, new Authenticator()
			{
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication(mUsername, mPassword);
				}
			});

			message = new MimeMessage(session);
			// The login username doubles as the From address, so it must parse as an email address
			// or the catch below exits.
			message.setFrom(new InternetAddress(mUsername));

			// Add email address in 'To' section
			message.setRecipients(Message.RecipientType.TO, getEmailList(mToList));

			// Add email address in 'CC' section
			message.setRecipients(Message.RecipientType.CC, getEmailList(mCCList));

			// Add email Subject
			message.setSubject(mEmailSubject);

			// The body text is always the first part; an attachment, if present, follows as the
			// second.
			Multipart mp = new MimeMultipart();

			MimeBodyPart textPart = new MimeBodyPart();

			// Insert mail body
			textPart.setText(mEmailBody);

			mp.addBodyPart(textPart);

			if(mEmailAttachment != null )
			{
				// Only the path's last element goes into setFileName, so "/tmp/out/report.pdf"
				// arrives as "report.pdf". FileDataSource does not open the file until the message
				// is written out.
				mAttachmentFile = new File(mEmailAttachment);

				MimeBodyPart mAttachment = new MimeBodyPart();

				DataSource source = new FileDataSource(mAttachmentFile);

				mAttachment.setDataHandler(new DataHandler(source));

				mAttachment.setFileName(mAttachmentFile.getName());

				mp.addBodyPart(mAttachment);
			}

			message.setContent(mp);

			// Trigger SMTP email transport 
			Transport.send(message);

			System.out.println("[INFO] Email sent");
		}
		catch(Exception e)
		{
			// Catches every failure from building or sending the message, including address parse
			// errors.
			System.err.println("[ERROR] " + e.getMessage());
			System.exit(1);
		}
	}

	public String toString()
	{
		// Lists every field read from the properties file.
		return "mUsername = " + mUsername + ", mPassword = " + mPassword + ", mSmtpHost = " + mSmtpHost + ", mSmtpPort = " + mSmtpPort +
		", mToList = " + mToList + ", mCCList = " + mCCList + ", mEmailSubject = " + mEmailSubject + ", mEmailBody = " + mEmailBody +
		", mEmailAttachment = " + mEmailAttachment;
	}

	public static void main(String[] args)
	{
		DorrerioEmailSender es = new DorrerioEmailSender();

		System.out.println("[INFO] Loading properties");

		// The file is looked up relative to the working directory, since the path has no directory
		// part.
		es.initProps("EmailSender.properties");

		System.out.println("[INFO] Sending email");

		es.sendEmail();
	}
}

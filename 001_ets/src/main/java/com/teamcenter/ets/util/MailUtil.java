package com.teamcenter.ets.util;

import com.teamcenter.ets.ETSInit;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Person;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.soa.exceptions.NotLoadedException;
import com.teamcenter.tstk.mail.SendTextMail;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The Class MailUtil generates a mail for faulted translation request
 * and notifies the translation service admin and user. 
 */
public class MailUtil
{
	/** The Constant MAX_MESSAGE_OBJS. */
	protected static final int MAX_MESSAGE_OBJS				= 5;
	
	/** The Registry object instance. */
	protected Registry		registry							= null;
	
	/** The m_ send user email. Send email to user or not */
	protected int			m_SendUserEmail			= 0;
	
	/** The m_ admin email ids. */
	protected String[]		m_AdminEmailIds			= null;
	
	/** The m_ smtp server name. */
	protected String		m_SMTPServerName		= null;
	
	/** The m_ sender id. */
	protected String		m_SenderId				= null;
	
	/** The m_ email subject prefix. */
	protected String		m_EmailSubjectPrefix	= null;
	
	/** The m_ service name. */
	protected String		m_ServiceName			= null;
	
	/** The m_ message. */
	protected String		m_Message				= null;
	
	/** The m_ exception message. */
	protected String		m_ExceptionMessage		= null;
	
	/** The m_ email subject. */
	protected String		m_EmailSubject			= null;
	
	/** The m_ email content. */
	protected String		m_EmailContent			= null;
	
	/** The m_ email content followed by the message and the exception message. */
	protected String		m_EmailAdminContent			= null;
	
	/** The m_ task id. */
	protected String		m_TaskId				= null;
	
	/** The m_ date. */
	protected String		m_Date					= null;
	
	/** The m_ translator name. */
	protected String		m_TranslatorName		= null;
	
	/** The m_ provider name. */
	protected String		m_ProviderName			= null;
	
	/** The m_ primary objs. */
	protected String[]		m_PrimaryObjs			= null;
	
	/** The m_ secondary objs. */
	protected String[]		m_SecondaryObjs			= null;
	
	/** The m_ tc user name. */
	protected String		m_TcUserName			= null;
	
	/** The m_ tc user email iD. */
	protected String		m_TcUserEmailID			= null;
	
	/**
	 * Gets the email service properties.
	 */
	protected void GetEmailServiceProperties()
	{
		// Get the Email specific properties from the Service Properties
		Properties zProp = ETSInit.getETSProperties();

		// Only the value 1 turns on mail to the requesting user; any other number leaves it off. A
		// non-numeric value throws NumberFormatException here, before any mail is attempted.
		m_SendUserEmail = Integer.parseInt(zProp.getProperty("Service.Email.SendUserEmailOnError", "0"));
		
		String addrs = zProp.getProperty("Service.Email.AdminEmailId", null);
		String delim = zProp.getProperty("Service.Email.AdminEmailIdDelimiter", ",");
		
		// Each character of the delimiter acts as a separator, and empty tokens are skipped. For
		// example, "a@x,,b@y" yields two admin ids. Without the property, m_AdminEmailIds keeps
		// its earlier value, which starts as null.
		if ((addrs != null) && (delim != null))
		{
			// Tokenize
			StringTokenizer aTok = new StringTokenizer(addrs, delim);
			
			if (aTok.countTokens() > 0)
			{
				// countTokens is taken before any token is consumed, so the array exactly fits the
				// loop below.
				m_AdminEmailIds = new String[aTok.countTokens()];
				int i = 0;
				
				while (aTok.hasMoreTokens())
				{
					m_AdminEmailIds[i] = aTok.nextToken();
					
					i++;
				}
			}
		}
		
		// Read the smtp server name
		m_SMTPServerName = zProp.getProperty("Service.Email.SMTPServerName", m_SMTPServerName);

		// Read the senderid string
		m_SenderId = zProp.getProperty("Service.Email.SenderId", m_SenderId);
		
		// Read the email subject prefix
		m_EmailSubjectPrefix = zProp.getProperty("Service.Email.EmailSubjectPrefix", m_EmailSubjectPrefix);
		
		// The sender falls back first to the first admin id here, then to the service name in
		// reportError.
		if ((m_SenderId == null || m_SenderId.equals("")) && m_AdminEmailIds != null && m_AdminEmailIds.length > 0 && 
			m_AdminEmailIds[0] != null && m_AdminEmailIds[0].length() > 0) 
		{
			m_SenderId = m_AdminEmailIds[0];
		}
	}
	
	/**
	 * Creates the email subject.
	 */
	protected void CreateEmailSubject(String unknown)
	{
		// Built in the order prefix, service name, then ":" and task id. No separator is added
		// between prefix and service name. For example, prefix "TS-", service "WordToPdf" and task
		// "42" give "TS-WordToPdf:42". A task id with nothing before it gives just "42", with no
		// colon.
		m_EmailSubject = null;
		
		// Create the prefix first
		if (m_EmailSubjectPrefix != null && m_EmailSubjectPrefix.length() > 0) 
		{
			m_EmailSubject = m_EmailSubjectPrefix;
		}
		
		// Create the suffix next
		if (m_ServiceName != null && m_ServiceName.length() > 0) 
		{
			if(m_EmailSubject != null)
			{
				m_EmailSubject += m_ServiceName;
			}
			else 
			{
				m_EmailSubject = m_ServiceName;
			}
		}
		
		if (m_TaskId != null && m_TaskId.length() > 0) 
		{
			if(m_EmailSubject != null)
			{
				m_EmailSubject += (":" + m_TaskId);
			}
			else 
			{
				m_EmailSubject = m_TaskId;
			}
		}
		
		if (m_EmailSubject == null)
		{
			m_EmailSubject = unknown;
		}
	}
	
	/**
	 * Creates the email content.
	 */
	protected void CreateEmailContent(String unknown)
	{
		// Get the local host's name
		String hostName = null;
		
		// If the host name cannot be resolved, the trace is printed and the mail still goes out
		// with the placeholder as host name.
		try
		{
			hostName = InetAddress.getLocalHost().getHostName();
		} 
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		
		if (hostName == null) 
		{
			hostName = unknown;
		}
		
		// Start with the title
		m_EmailContent = registry.getString("MailUtil.TITLE") + "\n";
		
		// Create the details list
		m_EmailContent += registry.getString("MailUtil.DETAILS0") + "\n";
		// Unset fields are concatenated as the text "null", as on the null-request path, where the
		// request fields are never filled.
		m_EmailContent += registry.getString("MailUtil.DETAILS1") + m_TaskId + "\n";
		m_EmailContent += registry.getString("MailUtil.DETAILS2") + m_ProviderName + "\n";
		m_EmailContent += registry.getString("MailUtil.DETAILS3") + m_TranslatorName + "\n";
		m_EmailContent += registry.getString("MailUtil.DETAILS4") + m_Date + "\n";
		m_EmailContent += "\n";
		
		// Create the object list
		m_EmailContent += registry.getString("MailUtil.OBJLIST") + "\n";

		// Both arrays are filled by GetTranslationRequestData, so the list is skipped only when no
		// request was read. Secondary entries are paired by index and are printed only up to the
		// number of primaries shown.
		if (m_PrimaryObjs != null && m_SecondaryObjs != null)
		{
			for (int i = 0; i < m_PrimaryObjs.length && i < MAX_MESSAGE_OBJS; i++)
			{
				m_EmailContent += (registry.getString("MailUtil.POBJECT") + m_PrimaryObjs[i] + "\n");

				if (i < m_SecondaryObjs.length)
				{
					m_EmailContent += (registry.getString("MailUtil.SOBJECT") + m_SecondaryObjs[i] + "\n");
				}
			}

			// For example, 7 primary objects list 5 entries plus one UOBJECT line.
			if (m_PrimaryObjs.length > MAX_MESSAGE_OBJS)
			{
				m_EmailContent += registry.getString("MailUtil.UOBJECT") + "\n";
			}
		}
		 
		m_EmailContent += "\n";
		
		// Get the userID and emailID
		m_EmailContent += registry.getString("MailUtil.DETAILS5") + m_TcUserName + "\n";
		m_EmailContent += registry.getString("MailUtil.DETAILS6") + m_TcUserEmailID + "\n";
		m_EmailContent += registry.getString("MailUtil.DETAILS7") + hostName + "\n";
		// get admin content
		m_EmailAdminContent = m_EmailContent + "\n";
		m_EmailAdminContent += registry.getString("MailUtil.DETAILS9") + m_Message + "\n";
		m_EmailAdminContent += registry.getString("MailUtil.DETAILS10") + m_ExceptionMessage + "\n";

	}
	
	/**
	 * Gets the Translation Request data.
	 * 
	 * @param request ModelObject for Translation Request
	 * @param unknown String returned for unknown variables 
	 *        
	 */
	protected void GetTranslationRequestData(ModelObject request, String unknown)
	{
		// Each field is set in order, and any failure jumps to the catch below. Fields read before
		// the failure keep their values.
		try
		{
			// Get the task id (primary)
			m_TaskId = request.getPropertyObject("taskID").getStringValue();
			
			if (m_TaskId == null) 
			{
				m_TaskId = unknown;
			}
			
			// Get the primary objects in the list
			ModelObject[] priObjs = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();

			String pOName = null;
			
			if (priObjs != null)
			{
				m_PrimaryObjs = new String[priObjs.length];
				
				for (int i = 0; i < priObjs.length; i++)
				{
					try
					{
						// When object_string is not loaded, the uid is used instead. Other
						// exceptions leave the loop and end all reading.
						pOName = priObjs[i].getPropertyObject("object_string").getStringValue();
					}
					catch (NotLoadedException e)
					{
						// Failed to get object string, use the uid if available
						pOName = priObjs[i].getUid();
					}
					
					// Store it
					m_PrimaryObjs[i] = pOName;
				}
			}
			
			// Reached with null only when the request returned no array. An empty array stays
			// empty and lists nothing.
			if (m_PrimaryObjs == null)
			{
				m_PrimaryObjs = new String[1];
				m_PrimaryObjs[0] = unknown;
			}
			
			// Get the secondary objects in the list
			ModelObject[] secObjs = request.getPropertyObject("secondaryObjects").getModelObjectArrayValue();

			String sOName = null;
		
			if (secObjs != null)
			{
				m_SecondaryObjs = new String[secObjs.length];
				
				for (int i = 0; i < secObjs.length; i++)
				{
					try
					{
						sOName = secObjs[i].getPropertyObject("object_string").getStringValue();
					}
					catch (NotLoadedException e)
					{
						// Failed to get object string, use the uid if available
						sOName = secObjs[i].getUid();
					}
					
					// Store it
					m_SecondaryObjs[i] = sOName;
				}
			}
			
			if (m_SecondaryObjs == null)
			{
				m_SecondaryObjs = new String[1];
				m_SecondaryObjs[0] = unknown;
			}

			// Get the user name
			User user = (User) request.getPropertyObject("owning_user").getModelObjectValue();

			// A null owning user throws a NullPointerException here, which is handled by the catch
			// that fills in placeholders.
			m_TcUserName = user.get_user_id();
			
			if (m_TcUserName == null) 
			{
				m_TcUserName = unknown;
			}
			
			// Get email id
			Person person = user.get_person();
			
			if(person != null) 
			{
				// The value is read from the object returned by getProperties, not from the one
				// returned by get_person.
				person = (Person)SoaHelper.getProperties(person, "PA9");

				m_TcUserEmailID = person.get_PA9();
			}

			// The placeholder doubles as a marker: reportError skips user mail when the address
			// equals it.
			if (m_TcUserEmailID == null || m_TcUserEmailID.length() == 0)
			{
				m_TcUserEmailID = unknown;
			}
			
			// Get the date string
			m_Date = request.getPropertyObject("creation_date").getDisplayValue();	

			// Get the provider name
			m_ProviderName = request.getPropertyObject("providerName").getStringValue();
			
			if (m_ProviderName == null) 
			{
				m_ProviderName = unknown;
			}
			
			// Get the service name
			m_TranslatorName = request.getPropertyObject("serviceName").getStringValue();
			
			if (m_TranslatorName == null) 
			{
				m_TranslatorName = unknown;
			}
		}
		catch (Exception e)
		{
			// Only fields still null get the placeholder, so the mail can always be built from
			// them.
			if (m_TaskId == null) 
			{
				m_TaskId = unknown;
			}
			
			if (m_PrimaryObjs == null)
			{
				m_PrimaryObjs = new String[1];
				m_PrimaryObjs[0] = unknown;
			}
			
			if (m_SecondaryObjs == null)
			{
				m_SecondaryObjs = new String[1];
				m_SecondaryObjs[0] = unknown;
			}
			
			if (m_TcUserName == null) 
			{
				m_TcUserName = unknown;
			}
			
			if (m_TcUserEmailID == null) 
			{
				m_TcUserEmailID = unknown;
			}
			
			if (m_Date == null) 
			{
				m_Date = unknown;
			}
			
			if (m_ProviderName == null) 
			{
				m_ProviderName = unknown;
			}

			if (m_TranslatorName == null) 
			{
				m_TranslatorName = unknown;
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * This function reports the exception by sending email (SMTP) to TS Administrator(s)
	 * in case the options are set in the properties file.
	 * This function also attempts to notify the Teamcenter (TC) user of the status
	 * of the translation request using SMTP if set in the properties file. If the 'request'
	 * (TranslationRequest ModelObject) could not be obtained or if it doesn't have the needed
	 * data then substitute data is provided or not used as needed.
	 *  
	 * @param request The translation request MO
	 * @param serviceName The service Ex: Word To PDF
	 * @param message The message from the caller 
	 * @param ex The underlying Throwable object
	 */
	public void reportError(
		ModelObject	request,
		String		serviceName,		
		String		message,		
		Throwable	ex)
	{
		// Get the application registry and the needed strings
		String unknown = null;
		SendTextMail mailer = null;
		
		// A fresh Registry is loaded on every call. unknown is the placeholder for any missing
		// value and is also compared against the user address below.
		registry = Registry.getRegistry("com.teamcenter.ets.ets");
		unknown = registry.getString("MailUtil.UNKNOWN_USER_EMAIL_ID");
		
		// Get the properties
		GetEmailServiceProperties();

		// Make sure we have stuff to perform email
		if (m_SMTPServerName != null)
		{	// Initialize the variables, including the data of the
			// TranslationRequest Model Object supplied as request,
			// and notify later

			m_ServiceName = serviceName;
			
			if (m_ServiceName == null)
			{
				m_ServiceName = unknown;
			}
			
			m_Message = message;
			
			if (m_Message == null) 
			{
				m_Message = unknown;
			}
			
			m_ExceptionMessage = ex.getLocalizedMessage();
			
			if (m_ExceptionMessage == null) 
			{
				m_ExceptionMessage = unknown;
			}
			
			// Request data must be read before the subject and content are built, because both use
			// the task id and the other fields.
			if(request != null)
			{
				//If the ModelObject exists get the detailed content 
				GetTranslationRequestData(request, unknown);

				// Construct the contents and subject using these settings
				CreateEmailSubject(unknown);
				CreateEmailContent(unknown);
			}
			else
			{
				// The request is null
				CreateEmailSubject(registry.getString("MailUtil.reportNullRequest"));
				// The passed text replaces only the subject fallback and an unresolvable host
				// name. The request fields stay unset.
				CreateEmailContent(registry.getString("MailUtil.reportNullRequest"));
			}
			
			// Send the email - to the user and the admins 
			try
			{
				// Send the message
				// If there is no senderid - use the service name instead
				if (m_SenderId == null || m_SenderId.equals("") ) 
				{
					m_SenderId = m_ServiceName;
				}
				
				mailer = new SendTextMail(m_SMTPServerName);
				
				if (m_SendUserEmail == 1)  
				{
					// unknown is assumed non-null; compareTo on a null registry value would throw
					// and end up in the catch below.
					if (m_TcUserEmailID != null && unknown.compareTo(m_TcUserEmailID) != 0) 
					{
						mailer.send(m_SenderId, m_TcUserEmailID, null, m_EmailSubject, m_EmailContent);
					}
					else
					{//No known email id of the user, so the user cannot be notified
						System.err.println(registry.getString("MailUtil.cannotSendUserEmail"));
					}
				}
				
				if (m_AdminEmailIds != null && m_AdminEmailIds.length > 0)
				{
					for (int i = 0; i < m_AdminEmailIds.length; i++)
					{
						if (m_AdminEmailIds[i] != null && m_AdminEmailIds[i].length() > 0)
						{
							// The same SendTextMail instance is reused for each admin. If one send
							// fails, the remaining admins are skipped.
							mailer.send(m_SenderId, m_AdminEmailIds[i], null, m_EmailSubject, m_EmailAdminContent);						
						}
					}
				}
				
			}
			catch (Exception e)
			{
				// Well, not much you could do here - just print that mail could not be sent
				System.err.println(registry.getString("MailUtil.reportErrorEmailFailed"));
				System.err.println(m_EmailSubject);
				System.err.println(m_EmailContent);
				e.printStackTrace();
			}
		}
	}
}

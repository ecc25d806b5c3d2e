/*
 * Creates and removes shares in a ShareList, either from "CreateShare" and "InvalidateShare"
 * system messages or from direct calls to createShare. The constructor registers two inner
 * handlers with the dispatcher. Each handler parses the message body as XML, updates the list
 * given to setShares, and then always queues a callback message with the share URL and any
 * exception text. A share's key is a fresh random UUID, which is also the last path segment of its
 * URL, so invalidation can recover the key from the URL alone.
 */
package calrinor.service;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;

import calrinor.controller.Share;
import calrinor.controller.ShareList;
import calrinor.event.EventHandler;
import calrinor.event.SystemMessage;
import calrinor.event.SystemMessageEventArgs;
import calrinor.util.ByteArray;
import calrinor.util.ObjectNotFoundException;

/**
 * 
 * Handles creating and invalidating shares. The share list is supplied through setShares.
 */

public class CollaborationManager 
{
	private static Logger	log	= org.slf4j.LoggerFactory.getLogger(CollaborationManager.class);
	
	// the following are set in the constructor
	private URI uri = null;
	private SystemMessageDispatcher dispatcher = null;

	// references to the shareLists used by the CollaborationManager
	// the setter takes the reference of the ShareList to manipulate share information.
	private ShareList  shares = null;
	
	// pointers to the share handlers
	private CreateShareHandler    createShareHandler;
	private InvalidateShareHandler	      invalidateShareHandler;

	/**
	 * Leaves uri, dispatcher and both handlers null and registers nothing, so createShare cannot
	 * build a URL from an instance made this way.
	 */
	public CollaborationManager() {}

	/**
	 * After this runs, the dispatcher routes "CreateShare" and "InvalidateShare" messages to the
	 * two inner handlers, which read uri and the share list from this instance.
	 */
	public CollaborationManager(URI uri, SystemMessageDispatcher dispatcher) 
	{
		this.uri = uri;
		this.dispatcher = dispatcher;
		createShareHandler   = new CreateShareHandler();
		invalidateShareHandler         = new InvalidateShareHandler();
		dispatcher.registerSystemMessageHandler("CreateShare", createShareHandler);
		dispatcher.registerSystemMessageHandler("InvalidateShare", invalidateShareHandler);
	}
	
	/** Event Handlers 
	 * Don't forget to register and unregister to make sure to remove unused or dangling
	 * event handlers.
	 */
	@Override
	protected void finalize() throws Throwable {
		// A manager built with the no-argument constructor has no dispatcher, so nothing is
		// unregistered.
		if (dispatcher != null) 
      	{
			dispatcher.unregisterSystemMessageHandler("CreateShare", createShareHandler);
			dispatcher.unregisterSystemMessageHandler("InvalidateShare", invalidateShareHandler);
      	}
		super.finalize();
	}
	
	private class CreateShareHandler implements EventHandler<SystemMessageEventArgs> 
	{
		public void invoke(Object source, SystemMessageEventArgs args) 
		{
			String shareKey = null;
			String shareUrl = null;
			Exception ex = null;
			try 
			{			
				// setShares must have been called first; otherwise the failure is reported through
				// the callback.
				if (shares == null)
				{
					throw new ObjectNotFoundException("Unable to get share list");
				}
	      
				// Parsing happens before a key is made, so a malformed body leaves the list
				// unchanged and shareUrl null in the callback.
				Share share = createShareWithSystemMessage(args, uri.toString());				
				shareKey = java.util.UUID.randomUUID().toString();
				shareUrl = generateShareUrl(uri, shareKey);
				shares.addShare(shareKey, share);
				share.setShareUrl(shareUrl);
				log.debug("Created share: " + shareUrl);
			} catch (Exception e) {
				log.error(e.toString());
				ex = e;
			} finally 
			{
				// The finally block queues a callback on success and on failure alike. "exception"
				// is empty on success, and "shareUrl" is null if anything failed before the URL
				// was built.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("shareUrl", shareUrl);
				params.put("exception", ((ex != null) ? ex.toString() : ""));
				SystemMessage msg = new SystemMessage("CreateShareCallback", params);
				dispatcher.queueSystemMessage(msg);
			}
		}
	}
	
	private class InvalidateShareHandler implements EventHandler<SystemMessageEventArgs> 
	{
		public void invoke(Object source, SystemMessageEventArgs args) 
		{
			
			String shareUrl = null;
			Exception ex = null;
			try {
				
				Element share = getShareElement(args);
				
				// getChildText gives null when there is no shareUrl child, and new URI(null) then
				// throws, which is reported as a failed invalidation.
				URI shareUri = new URI(share.getChildText("shareUrl"));
				shareUrl = shareUri.toString();
				
				// This takes everything after the last slash, so ".../calrinor/share/<uuid>" yields
				// the uuid. UUID.fromString throws if that text is not UUID-shaped, which is
				// reported as a failed invalidation.
				String shareKey = shareUrl.substring(shareUrl.lastIndexOf("/") + 1, shareUrl.length());
				java.util.UUID shareGuid = java.util.UUID.fromString(shareKey);
				// An unknown but well-formed key is not an error: nothing is removed, and the
				// callback carries an empty exception.
				if (null != shares.getShare(shareGuid.toString())) {
					shares.removeShare(shareGuid.toString());
				}
				log.debug("Invalidated share: " + shareUrl);
	      
			} catch(Exception e) {
				log.error("An error occurred while attempting to invalidate a share." + e.toString());
				ex = e;
			} finally 
			{
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("shareUrl", shareUrl);
				params.put("exception", ((ex != null) ? ex.toString() : ""));
				SystemMessage msg = new SystemMessage("InvalidateShareCallback", params);
				dispatcher.queueSystemMessage(msg);
			}
		}
	}
	
	private String generateShareUrl(URI requestUri, String uuid) 
	{
		StringBuilder  strBuilder = new StringBuilder();
		strBuilder.append(requestUri.getScheme());
		strBuilder.append("://");
		strBuilder.append(requestUri.getHost());
		int port = requestUri.getPort();
		if (port >= 0) {
			strBuilder.append(":");
			strBuilder.append(port);
		}
		strBuilder.append("/calrinor/share/");
		strBuilder.append(uuid);
		return strBuilder.toString();
	}
	
	/**
	 * Returns the root element of the XML in the message's response-part body. A missing message,
	 * part or body, and any parse or IO error, are all turned into ObjectNotFoundException.
	 */
	private static Element getShareElement(SystemMessageEventArgs args) throws ObjectNotFoundException {
		Element shareElement = null;
		SystemMessage msg = args.getMessage();
		
		if (msg != null) 
		{
			ResponsePart part = msg.getResponsePart();
			if (part == null) 
			{
				throw new ObjectNotFoundException("unable to get message part");
			}
			
			ByteArray body = part.getBody();
			if (body == null) 
			{
				throw new ObjectNotFoundException("unable to get message body");
			}
			
			// the body may carry a share password, so only its size is logged
			log.info("body: " + body.getCount() + " bytes");		
			
			try {
				// Decodes the bytes with the platform default charset, reading only the count
				// bytes that start at offset.
				String text = new String(body.getArray(), body.getOffset(), body.getCount());
				SAXBuilder builder = new SAXBuilder();
				// Turns off external general and parameter entities, so the parser does not load
				// outside content named in the body.
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc = builder.build(new StringReader(text));
				shareElement = doc.getRootElement();
			} catch (JDOMException e) {
				throw new ObjectNotFoundException("unable to get message body" + e.toString());
			} catch (IOException e) {
				throw new ObjectNotFoundException("unable to get message body" + e.toString());
			}
		} else 
		{
			throw new ObjectNotFoundException("unable to get system message");
		}
		return shareElement;
	}
	
	/**
	 * Expects password, descriptor and timeout children. A missing or non-numeric timeout makes
	 * Long.parseLong throw NumberFormatException, which the create handler reports.
	 */
	private static Share createShareWithSystemMessage(SystemMessageEventArgs args, String connectionUrl) throws ObjectNotFoundException {
	
		Element shareElement = getShareElement(args);
		
		Share share = new Share(connectionUrl,
						null,
						shareElement.getChildText("password"),
						shareElement.getChildText("descriptor"),
						null,
						Share.ShareMethod.Response,
						null,
						null,
						null,
						null,
						Long.parseLong(shareElement.getChildText("timeout")));
		return share;
	}

	/**
	 * Does the same as the create handler but without messages, and returns the new URL. It needs
	 * the URI constructor and a prior setShares call.
	 */
	public String createShare(String password, String descriptor, long timeoutMs) {

		Share share = new Share(uri.toString(),
						null,
						password,
						descriptor,
						null,
						Share.ShareMethod.Response,
						null,
						null,
						null,
						null,
						timeoutMs);

		String shareKey = java.util.UUID.randomUUID().toString();
		String shareUrl = generateShareUrl(uri, shareKey);
		shares.addShare(shareKey, share);
		share.setShareUrl(shareUrl);
		return shareUrl;
	}

	public void setShares(ShareList shares) {
		this.shares = shares;
	}
}

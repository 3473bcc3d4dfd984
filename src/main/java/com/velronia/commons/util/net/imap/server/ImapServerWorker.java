package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

/**
 * Serves one IMAP connection. <code>startWorking</code> runs the session on its own thread: each
 * command line is read, answered through the <code>ImapServerConsumer</code>, and the session ends
 * on LOGOUT or when the client closes the socket. Every line in and out goes to
 * <code>ImapCommandLogger</code> and, at debug level, to the IMAP_CONVERSATION log.
 * 
 * The hierarchy delimiter of folder names is '/'. Literals are synchronizing only, and the
 * capabilities are the ones the consumer reports.
 */
public class ImapServerWorker implements Runnable {

	private static final String CONVERSATION_LOG = "IMAP_CONVERSATION";

	/**
	 * A session idle for this long is closed (the IMAP autologout timer)
	 */
	private static final int IDLE_TIMEOUT = (int) (30 * TGlob.ONEMINUTE);

	/**
	 * Commands that need a logged in user, and those that also need a selected folder
	 */
	private static final String AUTHENTICATED_COMMANDS = " SELECT EXAMINE CREATE DELETE RENAME SUBSCRIBE UNSUBSCRIBE LIST LSUB STATUS APPEND ";
	private static final String SELECTED_COMMANDS = " CHECK CLOSE EXPUNGE SEARCH FETCH STORE COPY ";

	private Socket socket;
	private ImapServerConsumer consumer;
	private String remoteAddress;
	private InputStream in;
	private OutputStream out;

	private boolean loggedIn = false;

	/**
	 * Folder opened by SELECT or EXAMINE, null when none is
	 */
	private String selectedFolder = null;

	/**
	 * True when the folder was opened with EXAMINE
	 */
	private boolean readOnly = false;

	/**
	 * Message count of the selected folder, as reported to the client
	 */
	private long messageCount = 0;

	public ImapServerWorker(Socket socket, ImapServerConsumer consumer) {
		this.socket = socket;
		this.consumer = consumer;
		this.remoteAddress = socket.getInetAddress().getHostAddress();
	}

	/**
	 * Starts the session on a new thread and returns at once.
	 */
	public void startWorking() {
		Thread thread = new Thread(this, "IMAP " + remoteAddress);
		thread.start();
	}

	public void run() {
		conversation("************ New connection from: " + remoteAddress);
		try {
			socket.setSoTimeout(IDLE_TIMEOUT);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());

			send("* OK IMAP4rev1 Service Ready");
			String line;
			while ((line = readCommand()) != null) {
				if (!handleCommand(line)) break;
			}
		} catch (IOException e) {
			LoggingFW.log(Level.DEBUG_INT, this, "IMAP connection from " + remoteAddress + " ended. " + e.getMessage());
		} finally {
			// Also reached when the client just drops the connection
			consumer.logout();
			try {
				socket.close();
			} catch (IOException e) {
			}
			conversation("~~~~~~~~~~~~ Connection Terminated");
		}
	}

	// ===================================================================
	//
	// Commands
	//
	// ===================================================================

	/**
	 * Answers one command. Returns false when the session must end (LOGOUT).
	 */
	private boolean handleCommand(String line) throws IOException {
		String[] words = line.trim().split(" ", 3);
		String tag = words[0];
		String command = words.length > 1 ? words[1].toUpperCase() : "";
		String args = words.length > 2 ? words[2].trim() : "";

		// The password is kept out of the logs
		if (command.equals("LOGIN")) {
			fromClient(tag + " LOGIN " + args.split(" ")[0] + " ****");
		} else {
			fromClient(line);
		}

		if (tag.length() == 0 || command.length() == 0) {
			send((tag.length() == 0 ? "*" : tag) + " BAD Missing command");
			return true;
		}

		boolean uid = false;
		if (command.equals("UID")) {
			String[] sub = args.split(" ", 2);
			command = sub[0].toUpperCase();
			args = sub.length > 1 ? sub[1].trim() : "";
			uid = true;
			if (!command.equals("FETCH") && !command.equals("SEARCH") && !command.equals("STORE") && !command.equals("COPY")) {
				send(tag + " BAD Unknown UID command");
				return true;
			}
		}

		String key = " " + command + " ";
		if (!loggedIn && (AUTHENTICATED_COMMANDS.indexOf(key) >= 0 || SELECTED_COMMANDS.indexOf(key) >= 0)) {
			send(tag + " BAD Please login first");
			return true;
		}
		if (selectedFolder == null && SELECTED_COMMANDS.indexOf(key) >= 0) {
			send(tag + " BAD No mailbox selected");
			return true;
		}

		try {
			return dispatch(tag, command, args, uid);
		} catch (RuntimeException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to process " + command + ". " + e.getMessage(), e);
			consumer.displayError("Unable to process IMAP command " + command + " from " + remoteAddress + ". " + e.getMessage());
			send(tag + " BAD Unable to process " + command);
			return true;
		}
	}

	private boolean dispatch(String tag, String command, String args, boolean uid) throws IOException {
		List arguments = parseArguments(args);
		String completed = (uid ? "UID " : "") + command + " completed";

		switch (command) {
		case "CAPABILITY":
			send("* CAPABILITY " + consumer.sendCapability());
			break;
		case "NOOP":
			break;
		case "LOGOUT":
			send("* BYE IMAP4rev1 Server logging out");
			send(tag + " OK " + completed);
			return false;
		case "LOGIN":
			if (loggedIn) {
				send(tag + " BAD Already logged in");
				return true;
			}
			if (!enough(tag, arguments, 2)) return true;
			if (!consumer.login((String) arguments.get(0), (String) arguments.get(1), remoteAddress)) {
				send(tag + " NO LOGIN failed");
				return true;
			}
			loggedIn = true;
			break;
		case "AUTHENTICATE":
			send(tag + " NO " + consumer.handleAuthentication());
			return true;
		case "SELECT":
		case "EXAMINE":
			if (enough(tag, arguments, 1)) select(tag, command, (String) arguments.get(0));
			return true;
		case "CREATE":
			if (enough(tag, arguments, 1)) result(tag, completed, consumer.createNewFolder((String) arguments.get(0)));
			return true;
		case "DELETE":
			if (enough(tag, arguments, 1)) result(tag, completed, consumer.deleteFolder((String) arguments.get(0)));
			return true;
		case "RENAME":
			if (enough(tag, arguments, 2)) result(tag, completed, consumer.renameFolder((String) arguments.get(0), (String) arguments.get(1)));
			return true;
		case "SUBSCRIBE":
			if (enough(tag, arguments, 1)) result(tag, completed, consumer.subscribe((String) arguments.get(0)));
			return true;
		case "UNSUBSCRIBE":
			if (enough(tag, arguments, 1)) result(tag, completed, consumer.unsubscribe((String) arguments.get(0)));
			return true;
		case "LIST":
		case "LSUB":
			if (!enough(tag, arguments, 2)) return true;
			list(command, (String) arguments.get(0), (String) arguments.get(1));
			break;
		case "STATUS":
			if (!enough(tag, arguments, 2)) return true;
			status((String) arguments.get(0), (String) arguments.get(1));
			break;
		case "APPEND":
			if (enough(tag, arguments, 1)) append(tag, args, (String) arguments.get(0));
			return true;
		case "CHECK":
			consumer.handleCHECK();
			break;
		case "CLOSE":
			// A folder opened with EXAMINE is left without expunging
			if (!readOnly) consumer.handleCLOSE();
			selectedFolder = null;
			break;
		case "EXPUNGE":
			if (readOnly) {
				send(tag + " NO Mailbox is read-only");
				return true;
			}
			List expunged = consumer.handleEXPUNGE();
			for (int i = 0; i < expunged.size(); i++) {
				send("* " + expunged.get(i) + " EXPUNGE");
			}
			messageCount -= expunged.size();
			// The consumer numbers messages by the list it read at SELECT, which still holds the
			// expunged ones; selecting the folder again renumbers them as the client now does.
			long count = consumer.handleSELECT(selectedFolder);
			if (count > messageCount) send("* " + count + " EXISTS");
			messageCount = count;
			break;
		case "SEARCH":
			search(args, uid);
			break;
		case "FETCH":
			if (!fetch(tag, args, uid)) return true;
			break;
		case "STORE":
			if (readOnly) {
				send(tag + " NO Mailbox is read-only");
				return true;
			}
			if (!store(tag, args, uid)) return true;
			break;
		case "COPY":
			if (!enough(tag, arguments, 2)) return true;
			List ranges = parseSequenceSet((String) arguments.get(0), uid);
			if (ranges == null) {
				send(tag + " BAD Invalid sequence set");
				return true;
			}
			for (int i = 0; i < ranges.size(); i++) {
				long[] range = (long[]) ranges.get(i);
				consumer.handleCOPY((String) arguments.get(1), range[0], range[1], uid);
			}
			break;
		default:
			send(tag + " BAD Unknown command " + command);
			return true;
		}

		send(tag + " OK " + completed);
		return true;
	}

	/**
	 * Sends BAD and returns false when fewer than count arguments were given.
	 */
	private boolean enough(String tag, List arguments, int count) throws IOException {
		if (arguments.size() >= count) return true;
		send(tag + " BAD Missing arguments");
		return false;
	}

	/**
	 * Folder commands of the consumer return null on success and the reason otherwise.
	 */
	private void result(String tag, String completed, String error) throws IOException {
		if (error == null) {
			send(tag + " OK " + completed);
		} else {
			send(tag + " NO " + error);
		}
	}

	private void select(String tag, String command, String folder) throws IOException {
		selectedFolder = null;
		long count = consumer.handleSELECT(folder);
		if (count < 0) {
			send(tag + " NO Mailbox does not exist");
			return;
		}
		selectedFolder = folder;
		readOnly = command.equals("EXAMINE");
		messageCount = count;

		String[] supported = consumer.getSupportedFlags();
		StringBuffer flags = new StringBuffer();
		for (int i = 0; i < supported.length; i++) {
			flags.append(i == 0 ? "\\" : " \\").append(supported[i]);
		}
		send("* FLAGS (" + flags + ")");
		send("* OK [PERMANENTFLAGS (" + (readOnly ? "" : flags.toString()) + ")] Permanent flags");
		send("* " + count + " EXISTS");
		send("* " + consumer.getFolderStatus(folder, "RECENT") + " RECENT");
		send("* OK [UIDVALIDITY " + consumer.getFolderStatus(folder, "UIDVALIDITY") + "] UIDs valid");
		send("* OK [UIDNEXT " + consumer.getFolderStatus(folder, "UIDNEXT") + "] Predicted next UID");
		send(tag + " OK [" + (readOnly ? "READ-ONLY" : "READ-WRITE") + "] " + command + " completed");
	}

	/**
	 * LIST and LSUB. An empty pattern asks for the hierarchy delimiter only. The consumer returns
	 * ImapFolderHolder objects, whose toString gives the attributes, or plain folder names.
	 */
	private void list(String command, String reference, String pattern) throws IOException {
		if (pattern.length() == 0 && command.equals("LIST")) {
			send("* LIST (\\Noselect) \"/\" \"\"");
			return;
		}
		List folders = command.equals("LIST") ? consumer.getAvailableFolderList(reference, pattern)
				: consumer.getSubscribedFolderList(reference, pattern);
		for (int i = 0; i < folders.size(); i++) {
			Object folder = folders.get(i);
			if (folder instanceof ImapFolderHolder) {
				ImapFolderHolder holder = (ImapFolderHolder) folder;
				send("* " + command + " (" + holder + ") \"/\" " + quote(holder.getFolderName()));
			} else {
				send("* " + command + " () \"/\" " + quote(String.valueOf(folder)));
			}
		}
	}

	/**
	 * STATUS folder (item ...): each item is answered with the consumer's value for it.
	 */
	private void status(String folder, String items) throws IOException {
		String[] names = items.replace('(', ' ').replace(')', ' ').trim().split("\\s+");
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			String name = names[i].toUpperCase();
			if (name.length() == 0) continue;
			if (buffer.length() > 0) buffer.append(' ');
			buffer.append(name).append(' ').append(consumer.getFolderStatus(folder, name));
		}
		send("* STATUS " + quote(folder) + " (" + buffer + ")");
	}

	/**
	 * APPEND folder [(flags)] [date-time] {length}. The message arrives as a literal after the
	 * continuation request.
	 */
	private void append(String tag, String args, String folder) throws IOException {
		int length = ImapRequestParser.parseOctetLength(args);
		if (length < 0) {
			send(tag + " BAD Missing message literal");
			return;
		}
		if (!consumer.isAppendSupportedForTheGivenFolder(folder)) {
			send(tag + " NO Cannot append to " + folder);
			return;
		}
		send("+ Ready for literal data");
		byte[] data = readBytes(length);
		// The rest of the command line after the literal, normally empty
		if (readLine() == null) throw new EOFException("Connection closed after APPEND data");
		consumer.appendData(folder, new String(data), ImapRequestParser.parseFlags(args));
		send(tag + " OK APPEND completed");
	}

	/**
	 * SEARCH [CHARSET name] criteria. The criteria are parsed by ImapSearchHolder.
	 */
	private void search(String args, boolean uid) throws IOException {
		String criteria = args;
		if (criteria.toUpperCase().startsWith("CHARSET ")) {
			String[] parts = criteria.split(" ", 3);
			criteria = parts.length > 2 ? parts[2] : "";
		}
		long[] ids = consumer.handleSEARCH(selectedFolder, new ImapSearchHolder("SEARCH " + criteria), uid);
		StringBuffer buffer = new StringBuffer("* SEARCH");
		for (int i = 0; i < ids.length; i++) {
			buffer.append(' ').append(ids[i]);
		}
		send(buffer.toString());
	}

	/**
	 * STORE set [+|-]FLAGS[.SILENT] (flags). FLAGS replaces the flags: the supported flags not
	 * listed are turned off and the listed ones on. Unless SILENT, the resulting flags are sent.
	 * Returns false when a BAD response was sent.
	 */
	private boolean store(String tag, String args, boolean uid) throws IOException {
		String[] parts = args.split(" ", 3);
		List ranges = parts.length < 3 ? null : parseSequenceSet(parts[0], uid);
		String item = parts.length < 3 ? "" : parts[1].toUpperCase();
		boolean silent = item.endsWith(".SILENT");
		if (silent) item = item.substring(0, item.length() - 7);
		if (ranges == null || !(item.equals("FLAGS") || item.equals("+FLAGS") || item.equals("-FLAGS"))) {
			send(tag + " BAD Invalid STORE arguments");
			return false;
		}
		String flagText = parts[2].trim();
		List flags = ImapRequestParser.parseFlags(flagText.startsWith("(") ? flagText : "(" + flagText + ")");

		List others = new ArrayList();
		if (item.equals("FLAGS")) {
			String[] supported = consumer.getSupportedFlags();
			for (int i = 0; i < supported.length; i++) {
				if (!flags.contains(supported[i].toLowerCase())) others.add(supported[i]);
			}
		}

		for (int i = 0; i < ranges.size(); i++) {
			long[] range = (long[]) ranges.get(i);
			if (item.equals("FLAGS")) {
				consumer.handleSTORE(range[0], range[1], false, others, uid, false);
			}
			consumer.handleSTORE(range[0], range[1], !item.equals("-FLAGS"), flags, uid, false);
			if (silent) continue;

			List messages = consumer.handleFETCH(range[0], range[1], uid);
			for (int j = 0; j < messages.size(); j++) {
				ImapMessageHolder holder = (ImapMessageHolder) messages.get(j);
				send("* " + holder.getMessageIndex() + " FETCH (FLAGS (" + holder.getFlagString() + ")"
						+ (uid ? " UID " + holder.getUid() : "") + ")");
			}
		}
		return true;
	}

	// ===================================================================
	//
	// FETCH
	//
	// ===================================================================

	/**
	 * FETCH set items. The items are parsed by CommandParser. Returns false when a BAD response
	 * was sent.
	 */
	private boolean fetch(String tag, String args, boolean uid) throws IOException {
		String[] parts = args.split(" ", 2);
		List ranges = parseSequenceSet(parts[0], uid);
		List options = parts.length < 2 ? null : new CommandParser(parts[1]).getCommandList();
		if (ranges == null || options == null || options.size() == 0) {
			send(tag + " BAD Invalid FETCH arguments");
			return false;
		}
		for (int i = 0; i < ranges.size(); i++) {
			long[] range = (long[]) ranges.get(i);
			List messages = consumer.handleFETCH(range[0], range[1], uid);
			for (int j = 0; j < messages.size(); j++) {
				sendFetchResponse((ImapMessageHolder) messages.get(j), options, uid);
			}
		}
		return true;
	}

	/**
	 * Sends "* n FETCH (...)" for one message. UID FETCH always includes the UID. Fetching a body
	 * section without PEEK, RFC822 or RFC822.TEXT sets \Seen, and the new flags are sent as well.
	 */
	private void sendFetchResponse(ImapMessageHolder holder, List options, boolean uid) throws IOException {
		boolean needsMessage = false;
		boolean setsSeen = false;
		boolean hasUid = false;
		boolean hasFlags = false;
		for (int i = 0; i < options.size(); i++) {
			CommandOption option = (CommandOption) options.get(i);
			String name = option.getOption().toUpperCase();
			if (name.equals("UID")) {
				hasUid = true;
			} else if (name.equals("FLAGS")) {
				hasFlags = true;
			} else {
				needsMessage = true;
				if (name.equals("RFC822") || name.equals("RFC822.TEXT") || (isBodySection(option) && !name.startsWith("BODY.PEEK"))) {
					setsSeen = true;
				}
			}
		}

		// The message file is read only for items that need its content
		byte[] message = null;
		IMAPEmail email = null;
		if (needsMessage) {
			message = holder.getMessage();
			if (message == null) return;
			email = new IMAPEmail(message);
		}

		boolean seenAdded = false;
		if (setsSeen && !readOnly && !holder.getFlagString().toLowerCase().contains("\\seen")) {
			consumer.handleSTORE(holder.getUid(), holder.getUid(), true, Collections.singletonList("Seen"), true, false);
			List flags = new ArrayList(holder.getFlag());
			flags.add("Seen");
			holder.setFlag(flags);
			seenAdded = true;
		}

		// Each item is a text, optionally followed by literal data
		List texts = new ArrayList();
		List literals = new ArrayList();
		if (uid && !hasUid) add(texts, literals, "UID " + holder.getUid(), null);

		for (int i = 0; i < options.size(); i++) {
			CommandOption option = (CommandOption) options.get(i);
			String name = option.getOption().toUpperCase();
			if (name.equals("UID")) {
				add(texts, literals, "UID " + holder.getUid(), null);
			} else if (name.equals("FLAGS")) {
				add(texts, literals, "FLAGS (" + holder.getFlagString() + ")", null);
			} else if (name.equals("INTERNALDATE")) {
				add(texts, literals, email.getINTERNALDATE(), null);
			} else if (name.equals("RFC822.SIZE")) {
				add(texts, literals, email.getRFC822_SIZE(), null);
			} else if (name.equals("ENVELOPE")) {
				add(texts, literals, email.getENVELOPEString().trim(), null);
			} else if (name.equals("BODYSTRUCTURE")) {
				add(texts, literals, "BODYSTRUCTURE " + bodyStructure(message, true), null);
			} else if (name.equals("RFC822")) {
				add(texts, literals, "RFC822", message);
			} else if (name.equals("RFC822.HEADER")) {
				add(texts, literals, "RFC822.HEADER", ImapServerUtilityMethods.readEmailHeader(message).getBytes());
			} else if (name.equals("RFC822.TEXT")) {
				add(texts, literals, "RFC822.TEXT", ImapServerUtilityMethods.readEmailBody(message).getBytes());
			} else if (isBodySection(option)) {
				add(texts, literals, option.getReturnedCommandName(), partial(option, bodySection(message, email, option)));
			} else if (name.equals("BODY")) {
				add(texts, literals, "BODY " + bodyStructure(message, false), null);
			}
		}
		if (seenAdded && !hasFlags) add(texts, literals, "FLAGS (" + holder.getFlagString() + ")", null);

		ByteArrayOutputStream response = new ByteArrayOutputStream(message == null ? 256 : message.length + 1024);
		StringBuffer logLine = new StringBuffer();
		response.write(("* " + holder.getMessageIndex() + " FETCH (").getBytes());
		logLine.append("* " + holder.getMessageIndex() + " FETCH (");
		for (int i = 0; i < texts.size(); i++) {
			String text = (i > 0 ? " " : "") + texts.get(i);
			byte[] data = (byte[]) literals.get(i);
			if (data != null) text += " {" + data.length + "}";
			response.write(text.getBytes());
			logLine.append(text);
			if (data != null) {
				response.write(new byte[] { '\r', '\n' });
				response.write(data);
			}
		}
		response.write(new byte[] { ')', '\r', '\n' });
		logLine.append(")");
		out.write(response.toByteArray());
		out.flush();
		toClient(logLine.toString());
	}

	private static void add(List texts, List literals, String text, byte[] literal) {
		texts.add(text);
		literals.add(literal);
	}

	/**
	 * True for BODY[...] and BODY.PEEK[...], including the empty BODY[] that CommandParser keeps
	 * in the name.
	 */
	private static boolean isBodySection(CommandOption option) {
		String name = option.getOption().toUpperCase();
		return name.startsWith("BODY") && (option.getSection().length() > 0 || name.endsWith("[]"));
	}

	/**
	 * Content of a BODY[section]. The empty section is the whole message. HEADER, HEADER.FIELDS
	 * (.NOT), part.MIME and part.HEADER end with the blank line that closes a header block;
	 * part.HEADER and part.TEXT are read from a message/rfc822 part. A part is its raw content, as
	 * findPart names it. TEXT and header field lists come from IMAPEmail.getBODY.
	 */
	private byte[] bodySection(byte[] message, IMAPEmail email, CommandOption option) {
		String section = option.getSection().toUpperCase();
		if (section.length() == 0) return message;
		if (section.equals("HEADER")) return ImapServerUtilityMethods.readEmailHeader(message).getBytes();
		try {
			if (section.startsWith("HEADER.FIELDS.NOT")) {
				InternetHeaders headers = new InternetHeaders(new ByteArrayInputStream(message));
				Enumeration lines = headers.getNonMatchingHeaderLines((String[]) option.getParameter().toArray(new String[0]));
				StringBuffer buffer = new StringBuffer();
				while (lines.hasMoreElements()) {
					buffer.append((String) lines.nextElement()).append("\r\n");
				}
				return buffer.append("\r\n").toString().getBytes();
			}
			if (option.isSectionForMime()) {
				// A part number, alone or followed by MIME (the header of the part), HEADER or TEXT (of
				// a message/rfc822 part)
				int dot = section.lastIndexOf('.');
				String suffix = dot < 0 || Character.isDigit(section.charAt(dot + 1)) ? "" : section.substring(dot + 1);
				if (suffix.length() == 0 || suffix.equals("MIME") || suffix.equals("HEADER") || suffix.equals("TEXT")) {
					MimePart part = findPart(new MimeMessage(null, new ByteArrayInputStream(message)),
							suffix.length() == 0 ? section : section.substring(0, dot));
					if (part == null) return new byte[0];
					if (suffix.equals("MIME")) return (Mime.getAllHeaderStrings(part) + "\r\n").getBytes();
					byte[] raw = Mime.getRawBytes(part);
					if (suffix.length() == 0) return raw;
					return (suffix.equals("TEXT") ? ImapServerUtilityMethods.readEmailBody(raw)
							: ImapServerUtilityMethods.readEmailHeader(raw)).getBytes();
				}
			}
		} catch (MessagingException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to read BODY[" + section + "]. " + e.getMessage(), e);
			return new byte[0];
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to read BODY[" + section + "]. " + e.getMessage(), e);
			return new byte[0];
		}
		String content = email.getBODY(option);
		if (section.startsWith("HEADER.FIELDS")) content += "\r\n";
		return content.getBytes();
	}

	/**
	 * The part that an IMAP part number such as "2.1" names: each number picks a part of a
	 * multipart, a part of a message/rfc822 part is picked from the enclosed message, and part 1 of
	 * a message that is not multipart is its body. Null when there is no such part.
	 */
	private static MimePart findPart(MimeMessage message, String number) throws MessagingException, IOException {
		MimePart part = message;
		String[] numbers = number.split("\\.");
		for (int i = 0; i < numbers.length; i++) {
			int n = Integer.parseInt(numbers[i]);
			if (!(part instanceof MimeMessage) && part.isMimeType("message/rfc822")) {
				part = new MimeMessage(null, new ByteArrayInputStream(Mime.getRawBytes(part)));
			}
			if (part.isMimeType("multipart/*")) {
				Multipart multipart = (Multipart) part.getContent();
				if (n < 1 || n > multipart.getCount()) return null;
				part = (MimePart) multipart.getBodyPart(n - 1);
			} else if (n != 1 || !(part instanceof MimeMessage)) {
				return null;
			}
		}
		return part;
	}

	/**
	 * Applies &lt;start.length&gt; of the option to the data.
	 */
	private static byte[] partial(CommandOption option, byte[] data) {
		int start = option.getPartialStartPos();
		int length = option.getPartialLength();
		if (start < 0 || length < 0) return data;
		start = Math.min(start, data.length);
		return Arrays.copyOfRange(data, start, (int) Math.min((long) start + length, data.length));
	}

	/**
	 * BODYSTRUCTURE of the message, or BODY when extended is false. A message that cannot be
	 * parsed is described as an empty text/plain body.
	 */
	private String bodyStructure(byte[] message, boolean extended) {
		try {
			return structure(new MimeMessage(null, new ByteArrayInputStream(message)), extended);
		} catch (MessagingException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to build the body structure. " + e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to build the body structure. " + e.getMessage(), e);
		}
		return "(\"TEXT\" \"PLAIN\" NIL NIL NIL \"7BIT\" 0 0)";
	}

	private String structure(MimePart part, boolean extended) throws MessagingException, IOException {
		ContentType type;
		try {
			type = new ContentType(part.getContentType());
		} catch (ParseException e) {
			type = new ContentType("text", "plain", null);
		}

		StringBuffer buffer = new StringBuffer(256);
		buffer.append('(');
		if (type.match("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				buffer.append(structure((MimePart) multipart.getBodyPart(i), extended));
			}
			buffer.append(' ').append(quote(type.getSubType().toUpperCase()));
			if (extended) {
				buffer.append(' ').append(parameters(type.getParameterList()));
				buffer.append(' ').append(disposition(part)).append(" NIL");
			}
		} else {
			byte[] raw = Mime.getRawBytes(part);
			String encoding = part.getEncoding();
			buffer.append(quote(type.getPrimaryType().toUpperCase())).append(' ').append(quote(type.getSubType().toUpperCase()));
			buffer.append(' ').append(parameters(type.getParameterList()));
			buffer.append(' ').append(nstring(part.getContentID()));
			buffer.append(' ').append(nstring(part.getHeader("Content-Description", null)));
			buffer.append(' ').append(quote(encoding == null ? "7BIT" : encoding.toUpperCase()));
			buffer.append(' ').append(raw.length);
			if (type.match("message/rfc822")) {
				MimeMessage inner = new MimeMessage(null, new ByteArrayInputStream(raw));
				MailAttributeParser parser = new MailAttributeParser();
				parser.setAttributesFor(inner);
				buffer.append(' ').append(parser.getEnvelope());
				buffer.append(' ').append(structure(inner, extended));
				buffer.append(' ').append(lines(raw));
			} else if (type.match("text/*")) {
				buffer.append(' ').append(lines(raw));
			}
			if (extended) {
				buffer.append(" NIL ").append(disposition(part)).append(" NIL");
			}
		}
		return buffer.append(')').toString();
	}

	private static int lines(byte[] data) {
		int count = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == '\n') count++;
		}
		if (data.length > 0 && data[data.length - 1] != '\n') count++;
		return count;
	}

	private static String parameters(ParameterList list) {
		if (list == null || list.size() == 0) return "NIL";
		StringBuffer buffer = new StringBuffer("(");
		for (Enumeration names = list.getNames(); names.hasMoreElements(); ) {
			String name = (String) names.nextElement();
			String value = list.get(name);
			String formatted = MimeCompoundHeader.formatParameter(name, value);
			if (formatted.startsWith(name + "*=")) {
				// A quoted string holds 7-bit text only, so a non-ASCII value goes in its RFC 2231
				// form, which clients decode
				value = formatted.substring(name.length() + 2);
				name += "*";
			}
			if (buffer.length() > 1) buffer.append(' ');
			buffer.append(quote(name.toUpperCase())).append(' ').append(quote(value));
		}
		return buffer.append(')').toString();
	}

	private static String disposition(MimePart part) throws MessagingException {
		String header = part.getHeader("Content-Disposition", null);
		if (header == null) return "NIL";
		try {
			javax.mail.internet.ContentDisposition disposition = new javax.mail.internet.ContentDisposition(header);
			if (disposition.getDisposition() == null) return "NIL";
			return "(" + quote(disposition.getDisposition().toUpperCase()) + " " + parameters(disposition.getParameterList()) + ")";
		} catch (ParseException e) {
			return "NIL";
		}
	}

	// ===================================================================
	//
	// Parsing
	//
	// ===================================================================

	/**
	 * Turns a sequence set such as "1:4,7,9:*" into [first, last] pairs. "*" is the last message.
	 * In a UID range it is Integer.MAX_VALUE, so that messages added since SELECT are included,
	 * and a UID set of "*" alone is the UID of the last message. Returns null when the set is not
	 * valid, which includes a message number 0, as "*" gives in an empty folder.
	 */
	private List parseSequenceSet(String set, boolean uid) {
		List ranges = new ArrayList();
		String[] parts = set.split(",");
		try {
			for (int i = 0; i < parts.length; i++) {
				if (uid && parts[i].equals("*")) {
					List last = consumer.handleFETCH(messageCount, messageCount, false);
					long lastUid = last.isEmpty() ? 0 : ((ImapMessageHolder) last.get(0)).getUid();
					ranges.add(new long[] { lastUid, lastUid });
					continue;
				}
				String[] ends = parts[i].split(":");
				if (ends.length < 1 || ends.length > 2) return null;
				long first = sequenceNumber(ends[0], uid);
				long last = ends.length == 2 ? sequenceNumber(ends[1], uid) : first;
				if (!uid && Math.min(first, last) < 1) return null;
				ranges.add(new long[] { Math.min(first, last), Math.max(first, last) });
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return ranges;
	}

	private long sequenceNumber(String number, boolean uid) {
		if (number.equals("*")) return uid ? Integer.MAX_VALUE : messageCount;
		return Long.parseLong(number);
	}

	/**
	 * Splits command arguments into atoms, quoted strings (without their quotes and escapes) and
	 * parenthesised lists (whole, with their parentheses).
	 */
	private static List parseArguments(String text) {
		List arguments = new ArrayList();
		int i = 0;
		int n = text.length();
		while (i < n) {
			char ch = text.charAt(i);
			if (ch == ' ') {
				i++;
				continue;
			}
			StringBuffer argument = new StringBuffer();
			if (ch == '"') {
				for (i++; i < n && text.charAt(i) != '"'; i++) {
					if (text.charAt(i) == '\\' && i + 1 < n) i++;
					argument.append(text.charAt(i));
				}
				i++;
			} else if (ch == '(') {
				int depth = 0;
				do {
					ch = text.charAt(i++);
					argument.append(ch);
					if (ch == '(') depth++;
					else if (ch == ')') depth--;
				} while (i < n && depth > 0);
			} else {
				while (i < n && text.charAt(i) != ' ') argument.append(text.charAt(i++));
			}
			arguments.add(argument.toString());
		}
		return arguments;
	}

	private static String quote(String text) {
		return "\"" + ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule(text) + "\"";
	}

	private static String nstring(String text) {
		return text == null ? "NIL" : quote(text);
	}

	// ===================================================================
	//
	// Input and output
	//
	// ===================================================================

	/**
	 * Reads one command. A literal {n} that ends the line is requested from the client and put
	 * into the line as a quoted string, except for APPEND, which reads its message literal itself.
	 * Returns null when the client has closed the connection.
	 */
	private String readCommand() throws IOException {
		String line = readLine();
		if (line == null) return null;
		String[] words = line.trim().split(" ", 3);
		if (words.length > 1 && words[1].equalsIgnoreCase("APPEND")) return line;

		int length;
		while ((length = literalLength(line)) >= 0) {
			send("+ Ready for additional command text");
			String literal = new String(readBytes(length));
			String rest = readLine();
			if (rest == null) return null;
			line = line.substring(0, line.lastIndexOf('{')) + quote(literal) + rest;
		}
		return line;
	}

	private static int literalLength(String line) {
		int open = line.lastIndexOf('{');
		if (open < 0 || !line.endsWith("}")) return -1;
		try {
			return Integer.parseInt(line.substring(open + 1, line.length() - 1));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Reads a line without its CRLF, null at the end of the stream.
	 */
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(256);
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') line.write(b);
		}
		if (b == -1 && line.size() == 0) return null;
		return line.toString();
	}

	private byte[] readBytes(int length) throws IOException {
		byte[] data = in.readNBytes(length);
		if (data.length < length) throw new EOFException("Connection closed inside a literal");
		return data;
	}

	private void send(String line) throws IOException {
		out.write((line + "\r\n").getBytes());
		out.flush();
		toClient(line);
	}

	private void fromClient(String line) {
		ImapCommandLogger.getInstance().fromClient(line);
		conversation("C --> " + line);
	}

	private void toClient(String line) {
		ImapCommandLogger.getInstance().toClient(line);
		conversation("S <-- " + line);
	}

	private void conversation(String text) {
		if (LoggingFW.isDebugEnabled(CONVERSATION_LOG)) {
			LoggingFW.log(Level.DEBUG_INT, CONVERSATION_LOG, "[" + remoteAddress + "] " + text);
		}
	}
}

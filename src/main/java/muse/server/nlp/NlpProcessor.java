package muse.server.nlp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleMind;
import muse.entity.SystemInterface;
import muse.server.MuseServer;
import muse.server.catalog.EcommerceServer;
import muse.server.catalog.ProductInfo;
import muse.server.worldtime.SessionContext;
import muse.util.Log;

/**
 * The replies of the non-player characters. Each dialog context is a UTF-8 text file
 * <em>&lt;media&gt;/text/dialogs/&lt;context&gt;_&lt;en|fr&gt;.txt</em> of rules, one a line:
 * <pre>
 *   # comment
 *   keyword[,keyword...]=reply[|other reply...]
 *   *=reply used when no keyword matches
 * </pre>
 * A keyword (one or more words) matches when the message holds it as whole words, ignoring case.
 * The first matching rule of the first context wins; its replies are returned in file order.
 * A reply may hold {name} (the speaker), {time}, {date}, {season} and {moon} (from the world
 * time) and {products}: the catalog entries whose name or description holds one of the other
 * words of the message (a rule with {products} is passed over when nothing is found or the
 * catalog is off).
 */
public class NlpProcessor {

	private MuseServer server;

	private EcommerceServer catalog;

	private SystemInterface systemInterface;

	private SessionContext worldTime;

	/** loaded contexts; the index is the handle loadDialog returns */
	private Vector dialogs = new Vector();

	/** file path to context index, so a file shared by several characters is read once */
	private Hashtable dialogIndex = new Hashtable();

	private static class Rule {
		String[] keywords;
		String[] replies;
	}

	private static class Dialog {
		String language;
		Vector rules = new Vector();
		Rule fallback;
	}

	public NlpProcessor(MuseServer server, EcommerceServer catalog, SystemInterface systemInterface,
			SessionContext worldTime) {
		this.server = server;
		this.catalog = catalog;
		this.systemInterface = systemInterface;
		this.worldTime = worldTime;
	}

	/**
	 * Reads a dialog file and returns its context index, or -1 when it can't be read.
	 */
	public synchronized int loadDialog(String path, String language) {
		Integer known = (Integer) dialogIndex.get(path);
		if (known != null) {
			return known.intValue();
		}
		Dialog dialog = new Dialog();
		dialog.language = language;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int split = line.indexOf('=');
				if (line.length() == 0 || line.startsWith("#") || split <= 0) {
					continue;
				}
				Rule rule = new Rule();
				rule.replies = split(line.substring(split + 1), "|");
				String keys = line.substring(0, split).trim();
				if (keys.equals("*")) {
					dialog.fallback = rule;
				} else {
					rule.keywords = split(keys.toLowerCase(), ",");
					dialog.rules.addElement(rule);
				}
			}
			in.close();
		} catch (Exception e) {
			Log.logWarningException("NlpProcessor - unable to read dialog " + path, e);
			return -1;
		}
		dialogs.addElement(dialog);
		int index = dialogs.size() - 1;
		dialogIndex.put(path, new Integer(index));
		return index;
	}

	private static String[] split(String text, String separator) {
		Vector parts = new Vector();
		StringTokenizer tokens = new StringTokenizer(text, separator);
		while (tokens.hasMoreTokens()) {
			String part = tokens.nextToken().trim();
			if (part.length() > 0) {
				parts.addElement(part);
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** The message in lower case, words separated by single blanks, with a blank at each end. */
	private static String words(String message) {
		StringBuffer buffer = new StringBuffer(" ");
		boolean blank = true;
		String lower = message.toLowerCase();
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				buffer.append(c);
				blank = false;
			} else if (!blank) {
				buffer.append(' ');
				blank = true;
			}
		}
		if (!blank) {
			buffer.append(' ');
		}
		return buffer.toString();
	}

	/** The speaker's interface language, "en" unless the speaker says "fr". */
	private String languageOf(String fromName) {
		try {
			LocaleMind locale = server == null ? null : server.getLocaleMind();
			Entity speaker = locale == null ? null : locale.getEntityByName(fromName);
			if (speaker != null) {
				String language = systemInterface.getPropertyString(speaker, "language");
				if (language != null && language.startsWith("fr")) {
					return "fr";
				}
			}
		} catch (Exception e) {
			// no language property: English
		}
		return "en";
	}

	/**
	 * Replies to a message, from the French or English contexts by the speaker's language. The
	 * array has at least one element.
	 */
	public synchronized String[] getReply(Entity npc, String message, int[] frenchContexts,
			int[] englishContexts, String fromName) {
		String language = languageOf(fromName);
		int[] contexts = language.equals("fr") ? frenchContexts : englishContexts;
		if (contexts == null || contexts.length == 0) {
			contexts = language.equals("fr") ? englishContexts : frenchContexts;
		}
		if (contexts == null) {
			contexts = new int[0];
		}
		String text = words(message == null ? "" : message);

		for (int c = 0; c < contexts.length; c++) {
			Dialog dialog = dialog(contexts[c]);
			if (dialog == null) {
				continue;
			}
			for (int r = 0; r < dialog.rules.size(); r++) {
				Rule rule = (Rule) dialog.rules.elementAt(r);
				for (int k = 0; k < rule.keywords.length; k++) {
					String keyword = words(rule.keywords[k]);
					if (keyword.length() > 1 && text.indexOf(keyword) >= 0) {
						String[] replies = fill(rule.replies, text, keyword, dialog.language, fromName);
						if (replies != null) {
							return replies;
						}
					}
				}
			}
		}
		for (int c = 0; c < contexts.length; c++) {
			Dialog dialog = dialog(contexts[c]);
			if (dialog != null && dialog.fallback != null) {
				String[] replies = fill(dialog.fallback.replies, text, "", dialog.language, fromName);
				if (replies != null) {
					return replies;
				}
			}
		}
		return new String[] { "..." };
	}

	public String[] getResponses(Entity npc, String message, int[] frenchContexts,
			int[] englishContexts, String fromName) {
		return getReply(npc, message, frenchContexts, englishContexts, fromName);
	}

	public String[] respond(Entity npc, String message, int[] frenchContexts,
			int[] englishContexts, String fromName) {
		return getReply(npc, message, frenchContexts, englishContexts, fromName);
	}

	private Dialog dialog(int index) {
		if (index < 0 || index >= dialogs.size()) {
			return null;
		}
		return (Dialog) dialogs.elementAt(index);
	}

	/** The replies with their fields filled in; null when {products} finds nothing. */
	private String[] fill(String[] replies, String text, String keyword, String language, String fromName) {
		String[] result = new String[replies.length];
		for (int i = 0; i < replies.length; i++) {
			String reply = replies[i];
			if (reply.indexOf("{products}") >= 0) {
				String products = findProducts(text, keyword, language);
				if (products == null) {
					return null;
				}
				reply = replace(reply, "{products}", products);
			}
			reply = replace(reply, "{name}", fromName == null ? "" : fromName);
			if (worldTime != null) {
				java.util.Locale locale = new java.util.Locale(language);
				Date date = worldTime.getDate();
				reply = replace(reply, "{time}", DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(date));
				reply = replace(reply, "{date}", DateFormat.getDateInstance(DateFormat.LONG, locale).format(date));
				if (reply.indexOf("{season}") >= 0) {
					reply = replace(reply, "{season}", worldTime.getSeason());
				}
				if (reply.indexOf("{moon}") >= 0) {
					reply = replace(reply, "{moon}", worldTime.getMoonPhase());
				}
			}
			result[i] = reply;
		}
		return result;
	}

	private static String replace(String text, String field, String value) {
		int at = field.length() == 0 ? -1 : text.indexOf(field);
		while (at >= 0) {
			text = text.substring(0, at) + value + text.substring(at + field.length());
			at = text.indexOf(field, at + value.length());
		}
		return text;
	}

	/** The catalog entries for the words of the message other than the keyword, or null. */
	private String findProducts(String text, String keyword, String language) {
		if (catalog == null) {
			return null;
		}
		String rest = replace(text, keyword, " ");
		Vector codes = new Vector();
		StringTokenizer tokens = new StringTokenizer(rest);
		while (tokens.hasMoreTokens()) {
			String word = tokens.nextToken();
			if (word.length() < 3) {
				continue;
			}
			Vector found = catalog.getBasketOperations(word);
			for (int i = 0; i < found.size(); i++) {
				if (!codes.contains(found.elementAt(i))) {
					codes.addElement(found.elementAt(i));
				}
			}
		}
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < codes.size(); i++) {
			ProductInfo product = catalog.findProduct((String) codes.elementAt(i));
			if (product != null) {
				if (list.length() > 0) {
					list.append(", ");
				}
				list.append(product.toShortString(language));
			}
		}
		return list.length() == 0 ? null : list.toString();
	}

	/** Drops every loaded dialog. */
	public synchronized void shutdown() {
		dialogs.removeAllElements();
		dialogIndex.clear();
	}
}

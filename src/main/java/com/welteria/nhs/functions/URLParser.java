/*
 * Fetches update data over HTTP from one server and applies it to the local menu and article
 * tables. UpdateCheck and getPharmacy return the raw UTF-8 body. getMenu and getArticles parse an
 * XML body with rows, read each column through field and write each row through the database
 * adapters. Every request goes through read, which buffers the whole response and then
 * disconnects.
 */
package com.welteria.nhs.functions;

import android.content.Context;
import android.util.Log;

import com.welteria.nhs.database.ArticleDBAdapter;
import com.welteria.nhs.database.MenuDBAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Talks to the content server. The date handed in is already encoded ("2012-04-29sp00dot00dot00").
 * Menu and article changes arrive as XML rows whose elements are the table's columns.
 */
public class URLParser {

	private static final String SERVER = "http://www.feedback.example/primary-care/xml/";

	/**
	 * Returns the server's answer: "1" if anything changed since lastupdate, else "0".
	 */
	public String UpdateCheck(String lastupdate) throws IOException {
		// The body is decoded as UTF-8 and returned as is, without trimming or parsing.
		return new String(read(SERVER + "updatecheck.php?lastupdate=" + lastupdate), "UTF-8");
	}

	/**
	 * Writes the menu rows changed since lastupdate: updated where the row exists, else added.
	 * Returns false when they could not be fetched or written.
	 */
	public boolean getMenu(String lastupdate, Context ctx) {
		MenuDBAdapter db = new MenuDBAdapter(ctx);
		try {
			// The download and parse finish before the database is opened, so a failed fetch
			// leaves the tables untouched.
			NodeList rows = rows(SERVER + "menu.php?lastupdate=" + lastupdate, "menu");
			db.open(ctx);
			for (int i = 0; i < rows.getLength(); i++) {
				Element row = (Element) rows.item(i);
				String id = field(row, "_id"), parentid = field(row, "parentid"), articleid = field(row, "articleid"),
						heading = field(row, "heading"), colour = field(row, "colour"), label = field(row, "label"),
						published = field(row, "published"), orderval = field(row, "orderval");
				// A false result from updateMenu is taken to mean that no row has this id, and the
				// row is then inserted. A row whose published value is "-2" can only change a row
				// already present; it is never inserted.
				if (!db.updateMenu(id, parentid, articleid, heading, colour, label, published, orderval)
						&& !published.equals("-2")) {
					db.insertMenu(id, parentid, articleid, heading, colour, label, published, orderval);
				}
			}
			db.close();
			return true;
		} catch (IOException | SAXException | ParserConfigurationException | SQLException e) {
			Log.w("URLParser", "menu update failed", e);
			return false;
		}
	}

	/**
	 * Writes the article rows changed since lastupdate, in the same way as getMenu.
	 */
	public boolean getArticles(String lastupdate, Context ctx) {
		ArticleDBAdapter db = new ArticleDBAdapter(ctx);
		try {
			NodeList rows = rows(SERVER + "articles.php?lastupdate=" + lastupdate, "article");
			db.open(ctx);
			for (int i = 0; i < rows.getLength(); i++) {
				Element row = (Element) rows.item(i);
				String id = field(row, "_id"), heading = field(row, "heading"), content = field(row, "content"),
						published = field(row, "published");
				if (!db.updateArticle(id, heading, content, published) && !published.equals("-2")) {
					db.insertArticle(id, heading, content, published);
				}
			}
			db.close();
			return true;
		} catch (IOException | SAXException | ParserConfigurationException | SQLException e) {
			Log.w("URLParser", "article update failed", e);
			return false;
		}
	}

	/**
	 * Pharmacies near the point: entries joined by "::", fields (id, name, description, latitude,
	 * longitude) by "splime".
	 */
	public String getPharmacy(double lat, double lng) throws IOException {
		// The coordinates use Java's double-to-string form, so 53.8008 and -1.5491 give
		// "lat=53.8008&lng=-1.5491".
		return new String(read(SERVER + "pharmacy.php?lat=" + lat + "&lng=" + lng), "UTF-8");
	}

	private NodeList rows(String url, String tag) throws IOException, SAXException, ParserConfigurationException {
		// The whole body is parsed as one document, and every element with the given tag counts as
		// a row, at whatever depth it sits.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(read(url)))
				.getElementsByTagName(tag);
	}

	private static String field(Element row, String name) {
		Node node = row.getElementsByTagName(name).item(0);
		// A missing column yields "" rather than null, so the adapters always receive strings. For
		// example, a row without published does not equal "-2" and may therefore be inserted.
		return node == null ? "" : node.getTextContent();
	}

	private static byte[] read(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// getInputStream throws IOException on a connection failure or an HTTP error status,
			// and the callers catch that exception.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// disconnect runs even when the read throws.
			conn.disconnect();
		}
	}
}

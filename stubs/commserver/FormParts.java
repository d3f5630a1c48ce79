/*
 * Stand-in for the remote comm server's file endpoints (the real server is not available): reads
 * the multipart form bodies of the upload requests and the rows of an uploaded spreadsheet.
 */
package commserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The parts of a multipart/form-data body, and the first sheet of an .xlsx workbook.
 */
final class FormParts {

	/** One part: its field name, the file name it carries (null for a text field) and its bytes. */
	static final class Part {
		final String name;
		final String fileName;
		final byte[] data;

		Part(String name, String fileName, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.data = data;
		}

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private FormParts() {
	}

	/** The parts of the body by field name; empty when the content type names no boundary. */
	static Map<String, Part> parse(byte[] body, String contentType) {
		Map<String, Part> parts = new LinkedHashMap<String, Part>();
		String boundary = null;
		if (contentType != null) {
			for (String param : contentType.split(";")) {
				String p = param.trim();
				if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
					boundary = p.substring("boundary=".length()).replace("\"", "");
				}
			}
		}
		if (boundary == null) {
			return parts;
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headerStart = start + delimiter.length;
			if (headerStart + 1 < body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') {
				break;
			}
			headerStart += 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			int next = indexOf(body, delimiter, headerStart);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			int dataEnd = next - 2;
			byte[] data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
			System.arraycopy(body, headerEnd + 4, data, 0, data.length);
			String name = headerParam(headers, "name");
			if (name != null) {
				parts.put(name, new Part(name, headerParam(headers, "filename"), data));
			}
			start = next;
		}
		return parts;
	}

	private static String headerParam(String headers, String key) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
				continue;
			}
			for (String param : line.split(";")) {
				String p = param.trim();
				if (p.startsWith(key + "=")) {
					return p.substring(key.length() + 1).replace("\"", "");
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * The rows of the first worksheet of an .xlsx workbook: the first row names the columns, each
	 * further row becomes a record of column name to cell text. Shared strings, inline strings and
	 * plain values are read.
	 *
	 * @throws IOException when the file is not an .xlsx workbook
	 */
	static List<Map<String, String>> sheetRows(byte[] workbook) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(workbook))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				entries.put(entry.getName(), zip.readAllBytes());
			}
		}
		byte[] sheet = entries.get("xl/worksheets/sheet1.xml");
		if (sheet == null) {
			throw new IOException("not an .xlsx workbook");
		}
		List<String> shared = new ArrayList<String>();
		if (entries.containsKey("xl/sharedStrings.xml")) {
			NodeList items = xml(entries.get("xl/sharedStrings.xml")).getElementsByTagName("si");
			for (int i = 0; i < items.getLength(); i++) {
				shared.add(items.item(i).getTextContent());
			}
		}
		List<List<String>> table = new ArrayList<List<String>>();
		NodeList rows = xml(sheet).getElementsByTagName("row");
		for (int r = 0; r < rows.getLength(); r++) {
			List<String> cells = new ArrayList<String>();
			NodeList cs = ((Element) rows.item(r)).getElementsByTagName("c");
			for (int k = 0; k < cs.getLength(); k++) {
				Element c = (Element) cs.item(k);
				int column = column(c.getAttribute("r"), cells.size());
				while (cells.size() < column) {
					cells.add("");
				}
				String value;
				if ("inlineStr".equals(c.getAttribute("t"))) {
					value = c.getTextContent();
				}
				else {
					NodeList v = c.getElementsByTagName("v");
					value = v.getLength() > 0 ? v.item(0).getTextContent() : "";
					if ("s".equals(c.getAttribute("t"))) {
						value = shared.get(Integer.parseInt(value.trim()));
					}
				}
				cells.add(value);
			}
			table.add(cells);
		}
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		if (table.isEmpty()) {
			return records;
		}
		List<String> header = table.get(0);
		for (List<String> cells : table.subList(1, table.size())) {
			Map<String, String> record = new LinkedHashMap<String, String>();
			for (int i = 0; i < header.size(); i++) {
				record.put(header.get(i), i < cells.size() ? cells.get(i) : "");
			}
			records.add(record);
		}
		return records;
	}

	/** The zero-based column of a cell reference such as "B3"; fallback when it has none. */
	private static int column(String ref, int fallback) {
		if (ref == null || ref.isEmpty()) {
			return fallback;
		}
		int column = 0;
		for (char ch : ref.toCharArray()) {
			if (ch < 'A' || ch > 'Z') {
				break;
			}
			column = column * 26 + (ch - 'A' + 1);
		}
		return column - 1;
	}

	private static Document xml(byte[] data) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new IOException("unreadable workbook part: " + e.getMessage(), e);
		}
	}
}

// Part of the camera stand-in (standin.camera.CameraServer): merges a PUT XML page into the stored one
// the way a device applies a partial update (each top-level element given replaces the stored one).
package standin.camera;

import java.util.LinkedHashMap;
import java.util.Map;

class Xml {
	static String merge(String old, String put) {
		Map<String, String> given = children(put);
		if (given == null || children(old) == null || !root(old).equals(root(put)))
			return put;
		StringBuilder out = new StringBuilder(old.substring(0, bodyStart(old)));
		Map<String, String> kept = children(old);
		for (Map.Entry<String, String> e : kept.entrySet())
			out.append(given.containsKey(e.getKey()) ? given.remove(e.getKey()) : e.getValue());
		for (String v : given.values())
			out.append(v);
		return out.append("</").append(root(old)).append('>').toString();
	}

	static String root(String xml) {
		int s = xml.indexOf('<');
		while (s >= 0 && (xml.startsWith("<?", s) || xml.startsWith("<!", s)))
			s = xml.indexOf('<', s + 1);
		int e = s + 1;
		while (e < xml.length() && " \t\r\n/>".indexOf(xml.charAt(e)) < 0)
			e++;
		return xml.substring(s + 1, e);
	}

	static int bodyStart(String xml) {
		return xml.indexOf('>', xml.indexOf("<" + root(xml))) + 1;
	}

	/** Direct children of the root element by name (text of each whole element), or null if unreadable. */
	static Map<String, String> children(String xml) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		int i = bodyStart(xml);
		while (true) {
			int s = xml.indexOf('<', i);
			if (s < 0)
				return null;
			if (xml.startsWith("</", s))
				return m;
			int depth = 0, j = s;
			do {
				int gt = xml.indexOf('>', j);
				if (gt < 0)
					return null;
				if (xml.startsWith("</", j))
					depth--;
				else if (xml.charAt(gt - 1) != '/' && !xml.startsWith("<!", j) && !xml.startsWith("<?", j))
					depth++;
				j = gt + 1;
				if (depth > 0)
					j = xml.indexOf('<', j);
			} while (depth > 0 && j >= 0);
			if (j < 0)
				return null;
			String name = root(xml.substring(s));
			String key = name;
			for (int n = 2; m.containsKey(key); n++)
				key = name + "#" + n;
			m.put(key, xml.substring(s, j));
			i = j;
		}
	}
}

// The engine's stand-in (see ../shared/standin.md): one rule of the MapCSS subset that styles are
// written in: `selector[key][key=value] { key: value; }`, the selector node, line, area or *.
package globus.glmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MapCssRule
{
	private static final Pattern RULE = Pattern.compile("([^{}]*)\\{([^{}]*)\\}");
	private static final Pattern SELECTOR = Pattern.compile("\\s*(node|line|area|\\*)\\s*((?:\\[[^\\]]+\\]\\s*)*)");
	private static final Pattern CONDITION = Pattern.compile("\\[\\s*([^=\\]\\s]+)\\s*(?:=\\s*([^\\]]*?)\\s*)?\\]");

	/** The GLMapVectorObject.Type bits the selector takes. */
	final int types;
	/** Keys, each with the value it must have, or null where any value will do. */
	final Map<String, String> conditions = new LinkedHashMap<>();
	final Map<String, String> declarations;

	private MapCssRule(int types, Map<String, String> declarations)
	{
		this.types = types;
		this.declarations = declarations;
	}

	/** The rules of a style text; text that is no rule is passed over. */
	static List<MapCssRule> parse(String text)
	{
		List<MapCssRule> rv = new ArrayList<>();
		Matcher rule = RULE.matcher(text.replaceAll("(?s)/\\*.*?\\*/", ""));
		while (rule.find()) {
			Matcher selector = SELECTOR.matcher(rule.group(1));
			Map<String, String> declarations = parseDeclarations(rule.group(2));
			if (!selector.matches() || declarations.isEmpty()) {
				continue;
			}
			MapCssRule parsed = new MapCssRule(typesOf(selector.group(1)), declarations);
			Matcher condition = CONDITION.matcher(selector.group(2));
			while (condition.find()) {
				parsed.conditions.put(condition.group(1), condition.group(2));
			}
			rv.add(parsed);
		}
		return rv;
	}

	/** `key: value;` pairs, in order. */
	static Map<String, String> parseDeclarations(String text)
	{
		Map<String, String> rv = new LinkedHashMap<>();
		for (String declaration : text.split(";")) {
			int colon = declaration.indexOf(':');
			if (colon > 0 && !declaration.substring(colon + 1).trim().isEmpty()) {
				rv.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
			}
		}
		return rv;
	}

	private static int typesOf(String selector)
	{
		switch (selector) {
			case "node": return GLMapVectorObject.Type.Point;
			case "line": return GLMapVectorObject.Type.Line;
			case "area": return GLMapVectorObject.Type.Polygon;
			default: return GLMapVectorObject.Type.All;
		}
	}

	/** Whether the rule styles an object of this type with these tags (key to first value). */
	boolean matches(int type, Map<String, String> tags)
	{
		if ((types & type) == 0) {
			return false;
		}
		for (Map.Entry<String, String> condition : conditions.entrySet()) {
			String value = tags.get(condition.getKey());
			if (value == null || (condition.getValue() != null && !condition.getValue().equals(value))) {
				return false;
			}
		}
		return true;
	}
}

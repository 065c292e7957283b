/*
 * Converts loosely typed data (maps, lists, strings, numbers) into typed values, using a JSON
 * class definition whose entries are prototype maps keyed by name. Construction loads that
 * definition and indexes each prototype's "@prototype" value back to its key, which inheritance
 * lookups need. A map picks a prototype from its own "prototype" field, and each of its fields
 * takes the prototype's entry under the same key as its schema. Lists pass on the schema's
 * "element" entry, and strings are converted by the schema's "type". Both the definition map and
 * the source maps are modified along the way.
 */
package org.ixtetix.bon;

import com.steadystate.css.parser.CSSOMParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.simple.JSONValue;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Transform BON to BONObject data
 */
public class Transformer {
	private Map define;

	private Map protoXtagMap;

	public Transformer(Map define) {
		this.define = define;
		mapPrototypes();
	}

	public Transformer(File defineFile) throws IOException {
		if (!defineFile.exists()) {
			throw new IOException("Class define file does not exist.");
		}

		FileReader fr = new FileReader(defineFile);
		initial(fr);
	}

	public Transformer(String filename) throws IOException {
		File define = new File(filename);

		FileReader fr = new FileReader(define);
		initial(fr);
	}

	private void initial(Reader fr) throws IOException {
		Object obj = JSONValue.parse(fr);
		fr.close();

		if (obj instanceof Map) {
			define = (Map) obj;
		} else {
			throw new IOException("Invalid class define file.");
		}

		mapPrototypes();
	}

	private void mapPrototypes() {
		protoXtagMap = new LinkedHashMap();
		Iterator iter = define.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			Map value = (Map) entry.getValue();

			protoXtagMap.put(value.get("@prototype"), key);
		}
	}

	public Transformer(InputStream is) throws IOException {
		Reader in = new InputStreamReader(is);
		initial(in);
	}

	/**
	 * A top-level map ignores subSchema and uses its own prototype, so subSchema only affects
	 * lists and scalars.
	 */
	@SuppressWarnings("unchecked")
	public Object transform(Object src, Map subSchema) {
		return transformValue(subSchema, null, src);
	}

	@SuppressWarnings("unchecked")
	private Object transformMap(Map src) {
		if (src == null) {
			return null;
		}

		Map prototype = null;
		Map schema = null;
		String protoName = (String) src.get("prototype");
		// A map without a "prototype" field falls back to the definition entry named "undefined",
		// if there is one.
		if (protoName == null) {
			protoName = "undefined";
		}

		prototype = getPrototype(protoName);
		// src is changed in place before the copy loop, so the rewritten or newly added
		// "prototype" value also lands in the result.
		if (prototype != null) {
			src.put("prototype", prototype.get("@prototype"));
		}

		LinkedHashMap dest = new LinkedHashMap();
		Iterator iter = src.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();

			if (prototype != null) {
				schema = (Map) prototype.get(entry.getKey());
			} else {
				schema = null;
			}
			Object value = transformValue(schema, (String) entry.getKey(), entry
					.getValue());
			dest.put(entry.getKey(), value);
		}

		return dest;
	}

	@SuppressWarnings("unchecked")
	private Object transformList(Map schema, List src) {
		if (src == null) {
			return null;
		}

		Map elementSchema = schema != null ? (Map) schema.get("element") : null;
		// With "merge" set, a transformed element that is itself a list is flattened one level:
		// [[1,2],3] becomes [1,2,3].
		Boolean isMerge = schema != null
				&& schema.containsKey("merge") ? ((Boolean) schema.get("merge"))
				.booleanValue() : false;
		ArrayList dest = new ArrayList();

		Iterator iter = src.iterator();
		while (iter.hasNext()) {
			Object element = transform(iter.next(), elementSchema);

			if (isMerge && element instanceof List) {
				dest.addAll((List) element);
			} else {
				dest.add(element);
			}
		}

		return dest;
	}

	private Object transformValue(Map schema, String key, Object value) {
		String type = null;
		if (schema != null) {
			type = (String) schema.get("type");
		}

		// Lists and maps are dispatched before the schema is checked; other values with no schema
		// or no "type" come back unchanged.
		if (value instanceof List) {
			return transformList(schema, (List) value);
		}
		if (value instanceof Map) {
			return transformMap((Map) value);
		}

		if (schema == null) {
			return value;
		}

		if (type == null) {
		} else if (value instanceof String) {
			String str = (String) value;
			if (type.equals("int")) {
				// A leading "#" is read as hex into a Long. Up to six digits get every bit above
				// the low 24 set, so "#ff0000" gives -65536, while "#80ff0000" stays 2164195328.
				// Other strings are parsed as a decimal Integer, and the string must not be empty.
				if (str.charAt(0) == '#') {
					Long vn = Long.valueOf(str.substring(1), 16);
					if (str.length() <= 7) {
						vn |= 0xffffffffff000000L;
					}
					return vn;
				}

				return Integer.valueOf(str);
			} else if (type.equals("hashcode")) {
				return BONObject.hashString(str);
			} else if (type.equals("enum")) {
				Map enums = (Map) schema.get("enum");
				if (enums == null) {
					return null;
				}

				return enums.get(str);
			} else if (type.equals("combine")) {
				Map enums = (Map) schema.get("enum");
				if (enums == null) {
					return null;
				}

				// Names are split on commas without trimming and their numeric values are OR-ed
				// together, while unknown names add nothing: with a=1 and b=4, "a,b" gives 5.
				String[] strs = str.split(",");
				int val = 0;
				for (int i = 0; i < strs.length; i++) {
					Object e = enums.get(strs[i]);
					if (e instanceof Number) {
						val |= ((Number) e).intValue();
					}
				}
				return val;
			} else if (type.equals("text")) {
				return new BONText(str);
			} else if (type.equals("array")) {
				String regex = (String) schema.get("regex");
				String subStringType = (String) schema.get("stringType");
				boolean toText = false;
				if (subStringType != null && subStringType.equals("text")) {
					toText = true;
				}

				if (regex == null) {
					if (toText) {
						return new BONText(str);
					} else {
						return str;
					}
				}

				ArrayList ar = new ArrayList();
				// String.split drops trailing empty parts, so "a;b;;" with regex ";" gives [a, b];
				// an empty regex wraps the whole string in a one-element list.
				if (regex.length() != 0) {
					String[] strs = str.split(regex);

					for (int i = 0; i < strs.length; i++) {
						if (toText) {
							ar.add(new BONText(strs[i]));
						} else {
							ar.add(strs[i]);
						}
					}
				} else {
					ar.add(str);
				}
				return ar;
			} else if (type.equals("boolean")) {
				return Boolean.valueOf(str);
			} else if (type.equals("object")) {
				// The string is parsed as a CSS style declaration into a property-to-text map,
				// which then goes through transformMap like any other map.
				InputSource source = new InputSource(new StringReader(str));
				CSSOMParser parser = new CSSOMParser();
				try {
					CSSStyleDeclaration styleDeclaration = parser
							.parseStyleDeclaration(source);
					Map obj = new LinkedHashMap();
					for (int j = 0; j < styleDeclaration.getLength(); j++) {
						String property = styleDeclaration.item(j);
						String vs = styleDeclaration
								.getPropertyCSSValue(property).getCssText();
						// rgb() colors become "#" plus two lowercase hex digits per component:
						// "rgb(255, 0, 10)" becomes "#ff000a".
						if (vs.startsWith("rgb(")) {
							StringTokenizer st = new StringTokenizer(vs
									.substring(4, vs.length() - 1), ",", false);
							vs = "#";
							while (st.hasMoreTokens()) {
								String s = st.nextToken();
								s = Integer.toHexString(Integer
										.valueOf(s.trim()));
								if (s.length() < 2) {
									s = "0" + s;
								}
								vs += s;
							}
						}
						obj.put(property, vs);
					}
					return transformMap(obj);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					source = null;
					parser = null;
				}
			}
		} else if (value instanceof Integer) {
			Integer num = (Integer) value;
			// Only the boolean type converts an Integer, and any nonzero value means true; an
			// Integer with type "string" stays an Integer.
			if (type.equals("boolean")) {
				return num.intValue() != 0;
			}
		} else { // other object
			if (type.equals("string")) {
				return String.valueOf(value);
			}
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private Map getPrototype(String protoName) {
		Object node = define.get(protoName);
		if (node == null || !(node instanceof Map)) {
			return null;
		}

		Map prototype = (Map) node;
		String inherit = (String) prototype.get("@inherit");
		if (inherit != null) {
			// "@inherit" names a parent by its "@prototype" value, which is translated to a define
			// key through protoXtagMap.
			inherit = (String) protoXtagMap.get(inherit);
			Map parent = getPrototype(inherit);
			// The parent, already resolved recursively, is copied first, so the child's entries,
			// including "@prototype", override it. The merged map is cached in define without
			// "@inherit", so later lookups skip this merge.
			LinkedHashMap map = new LinkedHashMap();
			map.putAll(parent);
			map.putAll(prototype);
			prototype = map;
			prototype.remove("@inherit");

			define.put(protoName, prototype);
		}
		return prototype;
	}
}

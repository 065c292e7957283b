/*
 * Decodes a binary BON stream into ContentHandler callbacks instead of building objects. The
 * public parse reads one top-level value, and the private parse reads a given number of entries,
 * recursing for arrays and objects. Object entries are key-value pairs reported through
 * startField, then field or fieldUndefine, then endField. Multi-byte numbers follow the byte order
 * chosen by the flag, and a stream that ends early fails the parse with BONException.
 */
package org.ixtetix.bon.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.ixtetix.bon.BONConst;
import org.ixtetix.bon.BONException;

/**
 * BON Parser
 */
public class BONParser {
	/**
	 * 输入流
	 */
	private InputStream inputStream;

	/**
	 * 内部是否存储为大尾序
	 */
	private boolean BigEndian;

	private ContentHandler handler;

	/**
	 * @param in
	 *            输入流，来自文件或网络
	 */
	public BONParser(InputStream in) {
		inputStream = in;
	}

	/**
	 * BON结构解析
	 * 
	 * @param handler
	 *            内容操作接口
	 * @param flag
	 *            转换模块, 指定内部从网络或大小尾模式转换为本机模式
	 * @throws BONException
	 */
	public void parse(ContentHandler handler, int flag) throws BONException {
		if ((flag & BONConst.FLAG_BIG_ENDIAN) == BONConst.FLAG_BIG_ENDIAN) {
			BigEndian = true;
		} else {
			BigEndian = false;
		}

		this.handler = handler;
		parse(false, 1);
	}

	/**
	 * 解析器核心函数, 递归解析输入流为特定的数据结构
	 * 
	 * @param hasKey
	 *            对象是否包含键
	 * @param count
	 *            键或元素的数量
	 * @throws BONException
	 */
	private void parse(boolean hasKey, int count) throws BONException {
		// Tells whether the next value read is a key; it starts true for objects, turns off after
		// each key and is restored after each value.
		boolean procKey = hasKey;

		try {
			int type;
			Object value = null;
			// Distinct String instances serve as identity markers. The checks below use ==, so a
			// decoded string "undefined" is never mistaken for them.
			Object undefined = new String("undefined");
			Object container = new String("container");
			for (int i = 0; i < count; i++) {
				type = inputStream.read();
				if (type < 0) {
					throw new BONException("Data interrupt.");
				}

				if (type == BONConst.VALUE_NULL) {
					value = null;
				} else if (type == BONConst.VALUE_UNDEFINE) {
					value = undefined;
				} else if ((type & ~BONConst.VALUE_BOOL_MASK) == BONConst.VALUE_BOOL) {
					value = Boolean.valueOf((type & BONConst.VALUE_BOOL_MASK)
							== BONConst.VALUE_TRUE);
				} else if ((type | BONConst.VALUE_UINT_COMBO) == BONConst.VALUE_UINT_COMBO
						|| (type & BONConst.VALUE_MINT_COMBO) == BONConst.VALUE_MINT_COMBO) {
					// The combo forms carry a small integer in the type byte itself, returned as
					// its signed byte value.
					value = Byte.valueOf((byte) (type & 0xff));
				} else if ((type & ~BONConst.VALUE_INT_MASK) == BONConst.VALUE_INT
						|| (type & ~BONConst.VALUE_UINT_MASK) == BONConst.VALUE_UINT) {
					int subtype = type & BONConst.VALUE_INT_MASK;
					boolean signed = (type & ~BONConst.VALUE_INT_MASK) == BONConst.VALUE_INT;
					Number val = null;
					if (subtype == BONConst.VALUE_INT8) {
						val = readInt8(signed);
					} else if (subtype == BONConst.VALUE_INT16) {
						val = readInt16(signed);
					} else if (subtype == BONConst.VALUE_INT32) {
						val = readInt32(signed);
					} else if (subtype == BONConst.VALUE_INT64) {
						val = readLong64(signed);
					}
					// An unrecognised width is reported as undefined rather than as an error.
					if (val == null) {
						value = undefined;
					} else {
						value = val;
					}
				} else if ((type & ~BONConst.VALUE_STRING_MASK) == BONConst.VALUE_STRING) {
					int subtype = type & BONConst.VALUE_STRING_MASK;
					String str;
					// The UCS-2 subtype is read as UTF-16 and the UTF-8 subtype as UTF-8; any
					// other string subtype uses the platform default charset.
					if (subtype != BONConst.VALUE_TEXT_UCS2) {
						str = this.readString(subtype == BONConst.VALUE_TEXT_UTF8
								? StandardCharsets.UTF_8 : Charset.defaultCharset());
					} else {
						str = this.readUCS2();
					}
					value = str;
				} else if (type == BONConst.VALUE_FLOAT) {
					// Floats and doubles are read as signed bit patterns of the same width and
					// reinterpreted.
					value = Float.intBitsToFloat(this.readInt32(true).intValue());
				} else if (type == BONConst.VALUE_DOUBLE) {
					value = Double.longBitsToDouble(this.readLong64(true).longValue());
				} else if ((type & ~BONConst.VALUE_BINARY_MASK) == BONConst.VALUE_BINARY) {
					int subtype = type & BONConst.VALUE_BINARY_MASK;
					Number size;
					if (subtype == BONConst.VALUE_BINARY16) {
						size = this.readInt16(false);
					} else {
						size = this.readInt32(false);
					}

					// Lengths are read unsigned, so a 32-bit length can exceed Integer.MAX_VALUE
					// and is rejected here.
					if (size.longValue() < 0
							|| size.longValue() > Integer.MAX_VALUE) {
						throw new BONException("Malformed length.");
					}
					value = this.readBinary(size.intValue());
				} else if ((type & ~BONConst.VALUE_ARRAY_MASK) == BONConst.VALUE_ARRAY
						|| (type & ~BONConst.VALUE_ARRCB_MASK) == BONConst.VALUE_ARRAY_COMBO) {
					Number size;
					if ((type & ~BONConst.VALUE_ARRAY_MASK) == BONConst.VALUE_ARRAY) {
						int subtype = type & BONConst.VALUE_ARRAY_MASK;
						if (subtype == BONConst.VALUE_ARRAY16) {
							size = this.readInt16(false);
						} else {
							size = this.readInt32(false);
						}
					} else {
						// Combo arrays keep the element count in the type byte's remaining bits.
						size = type & ~BONConst.VALUE_ARRAY_COMBO;
					}
					// A handler returning false ends only the current level: the enclosing parse
					// call goes on and still calls endArray or endObject for its own container.
					if (!handler.startArray()) {
						return;
					}
					this.parse(false, size.intValue());
					if (!handler.endArray()) {
						return;
					}
					// The contents were already reported by the recursive call, so the marker only
					// suppresses the field call below.
					value = container;
				} else if ((type & ~BONConst.VALUE_OBJECT_MASK) == BONConst.VALUE_OBJECT
						|| (type & ~BONConst.VALUE_OBJCB_MASK) == BONConst.VALUE_OBJECT_COMBO) {
					Number size;
					if ((type & BONConst.VALUE_OBJECT) == BONConst.VALUE_OBJECT) {
						int subtype = type & BONConst.VALUE_OBJECT_MASK;
						if (subtype == BONConst.VALUE_OBJECT16) {
							size = this.readInt16(false);
						} else {
							size = this.readInt32(false);
						}
					} else {
						size = type & ~BONConst.VALUE_OBJECT_COMBO;
					}
					if (!handler.startObject()) {
						return;
					}
					this.parse(true, size.intValue());
					if (!handler.endObject()) {
						return;
					}
					value = container;
				} else if ((type & ~BONConst.VALUE_PROTOTYPE_MASK) == BONConst.VALUE_PROTOTYPE) {
					int subtype = type & BONConst.VALUE_PROTOTYPE_MASK;
					// A hashed prototype is reported as the lowercase hex of its 32-bit value and
					// a named one as its string. Either way it is emitted as a complete
					// "prototype" field and, through i--, does not count as an entry.
					if (subtype == BONConst.VALUE_PROTOTYPE_HASH) {
						value = this.readInt32(false);
					} else {
						value = this.readString(Charset.defaultCharset());
					}

					if (!handler.startField("prototype")) {
						return;
					}

					if (value instanceof Number) {
						if (!handler.field(Integer.toHexString(((Number) value)
								.intValue()))) {
							return;
						}
					} else {
						if (!handler.field(String.valueOf(value))) {
							return;
						}
					}
					if (!handler.endField()) {
						return;
					}

					i--;
					continue;
				} else if ((type & ~BONConst.VALUE_INDEX_MASK) == BONConst.VALUE_INDEX) {
					// skip a block whose size depends on the entry count
					int subtype = type & BONConst.VALUE_INDEX_MASK;
					Number size;
					// With keys, each entry takes 4 more bytes than its width (5, 6 or 8); without
					// keys, just the width (1, 2 or 4). Other subtypes skip 4 bytes. An object of
					// 3 pairs with a 16-bit index skips 18 bytes.
					if (hasKey) {
						if (subtype == BONConst.VALUE_INDEX8) {
							size = count * 5;
						} else if (subtype == BONConst.VALUE_INDEX16) {
							size = count * 6;
						} else if (subtype == BONConst.VALUE_INDEX32) {
							size = count * 8;
						} else {
							size = 4;
						}
					} else {
						if (subtype == BONConst.VALUE_INDEX8) {
							size = count * 1;
						} else if (subtype == BONConst.VALUE_INDEX16) {
							size = count * 2;
						} else if (subtype == BONConst.VALUE_INDEX32) {
							size = count * 4;
						} else {
							size = 4;
						}
					}
					inputStream.skipNBytes(size.intValue());

					i--;
					continue;
				} else {
					throw new BONException("Unknown field type.");
				}

				// A key is announced with startField and, through i--, does not count, so an
				// object's count is its number of pairs. Numeric keys become lowercase hex: 255
				// gives "ff" and -1 gives "ffffffff".
				if (procKey) {
					String key;
					if (value instanceof Number) {
						key = Integer.toHexString(((Number) value).intValue());
					} else {
						key = String.valueOf(value);
					}
					if (!handler.startField(key)) {
						return;
					}
					procKey = false;
					i--;
				} else {
					// Arrays and objects get no field call but still an endField. Array elements
					// and the top-level value get field and endField with no startField.
					if (value == undefined) {
						if (!handler.fieldUndefine()) {
							return;
						}
					} else if (value != container) {
						if (!handler.field(value)) {
							return;
						}
					}
					procKey = hasKey;
					if (!handler.endField()) {
						return;
					}
				}
			}
		} catch (IOException e) {
			throw new BONException(e.toString());
		}
	}

	/**
	 * 从输入流中读取二进制流
	 * 
	 * @param length
	 *            要读取的字节数
	 * @return
	 * @throws IOException
	 */
	private byte[] readBinary(int length) throws IOException {
		if (length < 0) {
			throw new IOException("Malformed length.");
		}
		byte[] data = readBytes(length);
		if (data.length != length) {
			throw new IOException("Data interrupt.");
		}

		return data;
	}

	/**
	 * Reads in chunks of at most 8192 bytes, so a large declared length allocates memory only as
	 * data arrives. At end of stream it returns fewer bytes than asked, and each caller compares
	 * the length.
	 */
	private byte[] readBytes(int length) throws IOException {
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				break;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * 从输入流读取一个变长的长度值
	 * 
	 * @return 长度值
	 * @throws IOException
	 * @throws BONException
	 *             读取异常
	 */
	private int readLength() throws IOException, BONException {
		// A length is either a small unsigned combo value in the type byte or an integer of any
		// width; only 0 through Integer.MAX_VALUE is accepted.
		int type = inputStream.read();

		if (type < 0) {
			throw new BONException("Data interrupt.");
		}

		long value;
		if ((type | BONConst.VALUE_UINT_COMBO) == BONConst.VALUE_UINT_COMBO) {
			// The combo value is cast to a signed byte, so one with the top bit set comes out
			// negative and is rejected below.
			value = (byte) (type & 0xff);
		} else if ((type & ~BONConst.VALUE_INT_MASK) == BONConst.VALUE_INT
				|| (type & ~BONConst.VALUE_UINT_MASK) == BONConst.VALUE_UINT) {
			int subtype = type & BONConst.VALUE_INT_MASK;
			boolean signed = (type & ~BONConst.VALUE_INT_MASK) == BONConst.VALUE_INT;
			Number val = null;
			if (subtype == BONConst.VALUE_INT8) {
				val = readInt8(signed);
			} else if (subtype == BONConst.VALUE_INT16) {
				val = readInt16(signed);
			} else if (subtype == BONConst.VALUE_INT32) {
				val = readInt32(signed);
			} else if (subtype == BONConst.VALUE_INT64) {
				val = readLong64(signed);
			}
			if (val == null) {
				throw new BONException("Malformed length. Wrong int type.");
			}
			value = val.longValue();
		} else {
			throw new BONException("Malformed length. Wrong type.");
		}
		if (value < 0) {
			throw new BONException("Malformed length. Negative number.");
		}
		if (value > Integer.MAX_VALUE) {
			throw new BONException("Malformed length. Too large.");
		}
		return (int) value;
	}

	/**
	 * 从输入流中读取UCS-2编码的字符串
	 * 
	 * @return
	 * @throws IOException
	 * @throws BONException
	 */
	private String readUCS2() throws IOException, BONException {
		int length = this.readLength();

		if (length == 0) {
			return "";
		}

		if ((length % 2) != 0) {
			throw new BONException("Not UCS-2.");
		}

		byte[] buf = readBytes(length);
		if (buf.length != length) {
			throw new BONException("Data interrupt.");
		}

		// Bytes are swapped into native order when the stream's order differs and then decoded
		// with the native UTF-16 variant. The last two bytes are left out, so a length of 6 gives
		// two characters.
		if ((ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN && !BigEndian)
				|| (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN && BigEndian)) {
			for (int i = 0; i < length; i += 2) {
				byte tmp = buf[i];
				buf[i] = buf[i + 1];
				buf[i + 1] = tmp;
			}
		}

		return new String(buf, 0, buf.length - 2,
				ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? "UTF-16BE" : "UTF-16LE");
	}

	private String readString(Charset charset) throws IOException, BONException {
		int length = this.readLength();

		if (length == 0) {
			return "";
		}

		byte[] buf = readBytes(length);
		if (buf.length != length) {
			throw new BONException("Data interrupt.");
		}

		// The last byte is left out of the text, so a length of 4 decodes the first three bytes.
		return new String(buf, 0, buf.length - 1, charset);
	}

	private Number readLong64(boolean signed) throws BONException, IOException {
		byte[] data = readBytes(8);
		if (data.length != 8) {
			throw new BONException("Data interrupt.");
		}

		// The most significant byte is sign-extended and the rest are masked to 8 bits. An
		// unsigned value with the top bit set cannot fit a long and is rejected.
		long ret;
		if (BigEndian) {
			ret = data[0];
			ret = ((ret << 8) | (0xff & data[1]));
			ret = ((ret << 8) | (0xff & data[2]));
			ret = ((ret << 8) | (0xff & data[3]));
			ret = ((ret << 8) | (0xff & data[4]));
			ret = ((ret << 8) | (0xff & data[5]));
			ret = ((ret << 8) | (0xff & data[6]));
			ret = ((ret << 8) | (0xff & data[7]));
		} else {
			ret = data[7];
			ret = ((ret << 8) | (0xff & data[6]));
			ret = ((ret << 8) | (0xff & data[5]));
			ret = ((ret << 8) | (0xff & data[4]));
			ret = ((ret << 8) | (0xff & data[3]));
			ret = ((ret << 8) | (0xff & data[2]));
			ret = ((ret << 8) | (0xff & data[1]));
			ret = ((ret << 8) | (0xff & data[0]));
		}

		if (!signed && ret < 0) {
			throw new BONException("Long overflow.");
		}
		return Long.valueOf(ret);
	}

	private Number readInt32(boolean signed) throws IOException, BONException {
		byte[] data = readBytes(4);
		if (data.length != 4) {
			throw new BONException("Data interrupt.");
		}

		long ret;
		if (BigEndian) {
			ret = data[0];
			ret = ((ret << 8) | (0xff & data[1]));
			ret = ((ret << 8) | (0xff & data[2]));
			ret = ((ret << 8) | (0xff & data[3]));
		} else {
			ret = data[3];
			ret = ((ret << 8) | (0xff & data[2]));
			ret = ((ret << 8) | (0xff & data[1]));
			ret = ((ret << 8) | (0xff & data[0]));
		}
		// Unsigned results are masked to 32 bits and returned as Integer when they fit, else as
		// Long: bytes ff ff ff ff give 4294967295. Signed results are always Integer.
		if (!signed) {
			ret &= 0xffffffffL;
		}

		if (signed || ret <= Integer.MAX_VALUE) {
			return Integer.valueOf((int) ret);
		}
		return ret;
	}

	private Number readInt16(boolean signed) throws IOException, BONException {
		byte[] data = readBytes(2);
		if (data.length != 2) {
			throw new BONException("Data interrupt.");
		}

		int ret;
		if (BigEndian) {
			ret = data[0];
			ret = ((ret << 8) | (0xff & data[1]));
		} else {
			ret = data[1];
			ret = ((ret << 8) | (0xff & data[0]));
		}
		if (!signed) {
			ret &= 0xffff;
		}

		// Unsigned values above 32767 widen to Integer, so 0x8000 gives 32768; signed results are
		// Short.
		if (signed || ret <= Short.MAX_VALUE) {
			return Short.valueOf((short) ret);
		}
		return ret;
	}

	private Number readInt8(boolean signed) throws IOException, BONException {
		int ret = inputStream.read();
		if (ret < 0) {
			throw new BONException("Data interrupt.");
		}

		// read() returns 0 to 255. Signed input is cast to Byte (200 gives -56), and unsigned
		// input above 127 widens to Short.
		if (signed || ret <= Byte.MAX_VALUE) {
			return Byte.valueOf((byte) ret);
		}
		return Short.valueOf((short) ret);
	}
}

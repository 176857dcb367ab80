/*
 * Parses and builds a dash-separated forest address of eight fixed-width fields, keeping both the
 * field values and two composed strings. Parsing reads each field from a fixed character offset in
 * the trimmed input. Building from parts pads some fields in setValue; composeAddress then joins
 * the fields with dashes into address, and composeAddress_ writes a variant into address_ in which
 * the two section fields are run together and padded to six characters. Each path ends by setting
 * correct from getIncompleteField.
 */
package pl.com.jaldetra.dendroskop.entity;

import java.io.Serializable;

public class Address implements Serializable {
	private static final long serialVersionUID = -6672531093949277285L;

	/**
	 * Offsets leave one separator character between fields: rdlp occupies 0-1, superintendence
	 * 3-4, precinct 6, forestry 8-9, section1 11-14 and section2 16-17.
	 */
	public static final int RDPL_START = 0;
	public static final int RDPL_LENGTH = 2;
	public static final int SUPERINTENDENCE_START = 3;
	public static final int SUPERINTENDENCE_LENGTH = 2;
	public static final int PRECINCT_START = 6;
	public static final int PRECINCT_LENGTH = 1;
	public static final int FORESTRY_START = 8;
	public static final int FORESTRY_LENGTH = 2;
	public static final int SECTION1_START = 11;
	public static final int SECTION1_LENGTH = 4;
	public static final int SECTION2_START = 16;
	public static final int SECTION2_LENGTH = 2;
	/**
	 * Combined width of section1 and section2 (4 + 2) in address_.
	 */
	public static final int SECTION_LENGTH = 6;

	private static final int RDPL_END = RDPL_START + RDPL_LENGTH;
	private static final int SUPERINTENDENCE_END = SUPERINTENDENCE_START + SUPERINTENDENCE_LENGTH;
	private static final int PRECINCT_END = PRECINCT_START + PRECINCT_LENGTH;
	private static final int FORESTRY_END = FORESTRY_START + FORESTRY_LENGTH;
	private static final int SECTION1_END = SECTION1_START + SECTION1_LENGTH;
	private static final int SECTION2_END = SECTION2_START + SECTION2_LENGTH;

	/**
	 * Allotment1 starts at 19, one past SECTION2_END of 18, and ends at 23; allotment2 runs from
	 * 24 to 26.
	 */
	private static final int ALLOTMENT1_START = SECTION2_END + 1;
	private static final int ALLOTMENT1_LENGTH = 4;
	private static final int ALLOTMENT1_END = ALLOTMENT1_START + ALLOTMENT1_LENGTH;
	private static final int ALLOTMENT2_START = ALLOTMENT1_START + ALLOTMENT1_LENGTH + 1;
	private static final int ALLOTMENT2_LENGTH = 2;
	private static final int ALLOTMENT2_END = ALLOTMENT2_START + ALLOTMENT2_LENGTH;

	/**
	 * Fields default to empty so composing and validation still work when parsing stops early.
	 */
	public String rdlp = "";
	public String superintendence = "";
	public String precinct = "";
	public String forestry = "";
	public String section1 = "";
	public String section2 = "";
	public String allotment1 = "";
	public String allotment2 = "";

	/**
	 * Trimmed input or composed text; stays null when built from a null string. address_ stays
	 * null whenever rdlp is empty.
	 */
	public String address;
	public String address_;
	private boolean correct = false;

	public Address(String address) {
		// A null input leaves address null, and parsing then leaves every field empty.
		if (address != null) {
			this.address = address.trim();
		}
		// String input is not recomposed, so address keeps the text as given; only address_ is
		// rebuilt from the parsed fields.
		parseAddress();
		composeAddress_();
	}

	public Address(String rdlp, String superintendence, String precinct,
			String forestry, String section1, String section2,
			String allotment1, String allotment2) {
		setValue(Field.RDLP, rdlp);
		setValue(Field.SUPERINTENDENCE, superintendence);
		setValue(Field.PRECINCT, precinct);
		setValue(Field.FORESTRY, forestry);
		setValue(Field.SECTION1, section1);
		setValue(Field.SECTION2, section2);
		setValue(Field.ALLOTMENT1, allotment1);
		setValue(Field.ALLOTMENT2, allotment2);
		composeAddress();
		composeAddress_();
	}

	/**
	 * Fields are read in address order. Each later field is read only when the string is longer
	 * than the previous field's end plus its separator; otherwise it stays empty. A field the
	 * string ends inside keeps the characters present.
	 */
	private void parseAddress() {
		if (address != null) {
			int length = address.length();
			if (length > 0) {
				rdlp = address.substring(RDPL_START, Math.min(length, RDPL_END));
				// Characters at separator positions are skipped, not checked. E.g. "12-34-5" has
				// length 7: rdlp is "12", superintendence "34", 7 > 6 so precinct is "5", and 7 is
				// not > 8 so forestry stays empty.
				if (length > RDPL_END + 1) {
					superintendence = address.substring(
							SUPERINTENDENCE_START, Math.min(length, SUPERINTENDENCE_END));
					if (length > SUPERINTENDENCE_END + 1) {
						precinct = address.substring(PRECINCT_START,
								Math.min(length, PRECINCT_END));
						if (length > PRECINCT_END + 1) {
							forestry = address.substring(FORESTRY_START,
									Math.min(length, FORESTRY_END));
							if (length > FORESTRY_END + 1) {
								section1 = address.substring(
										SECTION1_START, Math.min(length, SECTION1_END));
								if (length > SECTION1_END + 1) {
									section2 = address.substring(
											SECTION2_START, Math.min(length, SECTION2_END));
									if (length > SECTION2_END + 1) {
										allotment1 = address.substring(
												ALLOTMENT1_START, Math.min(length, ALLOTMENT1_END));
										if (length > ALLOTMENT1_END + 1) {
											allotment2 = address.substring(ALLOTMENT2_START,
													Math.min(length, ALLOTMENT2_END));
										}
									}
								}
							}
						}
					}
				}
			}
		}
		correct = getIncompleteField() == null;
	}

	/**
	 * A field is appended only if every earlier one is non-empty, and the dash after a field is
	 * written even when the next field is empty; rdlp "12" alone gives "12-". When rdlp is empty,
	 * address is left as it was.
	 */
	private void composeAddress() {
		if (rdlp.length() > 0) {
			StringBuilder buffer = new StringBuilder(rdlp);
			buffer.append("-");
			if (superintendence.length() > 0) {
				buffer.append(superintendence).append("-");
				if (precinct.length() > 0) {
					buffer.append(precinct).append("-");
					if (forestry.length() > 0) {
						buffer.append(forestry).append("-");
						if (section1.length() > 0) {
							buffer.append(section1).append("-").append(section2)
									.append("-");
							if (allotment1.length() > 0) {
								buffer.append(allotment1).append("-");
								if (allotment2.length() > 0) {
									buffer.append(allotment2);
								}
							}
						}
					}
				}
			}
			address = buffer.toString();
		}
		correct = getIncompleteField() == null;
	}

	private void composeAddress_() {
		if (rdlp.length() > 0) {
			StringBuilder buffer = new StringBuilder(rdlp);
			buffer.append("-");
			if (superintendence.length() > 0) {
				buffer.append(superintendence).append("-");
				if (precinct.length() > 0) {
					buffer.append(precinct).append("-");
					if (forestry.length() > 0) {
						buffer.append(forestry).append("-");
						if (section1.length() > 0) {
							// Both sections are trimmed, joined and right-padded to six; section1
							// "12  " and section2 "a " give "12a" followed by three spaces.
							buffer.append(section1.trim()).append(section2.trim());
							int length = section1.trim().length() + section2.trim().length();
							if (length < SECTION_LENGTH) {
								buffer.append(rpad("", SECTION_LENGTH - length));
							}
							buffer.append("-");
							if (allotment1.length() > 0) {
								buffer.append(allotment1).append("-");
								if (allotment2.length() > 0) {
									buffer.append(allotment2);
								}
							}
						}
					}
				}
			}
			address_ = buffer.toString();
		}
		correct = getIncompleteField() == null;
	}
	/**
	 * Appends spaces until the length is reached; a source already that long or longer is returned
	 * unchanged.
	 */
	private String rpad(String source, int length) {
		String target = source;
		while (target.length() < length) {
			target += " ";
		}
		return target;
	}

	/**
	 * Trims each value and maps null to empty. section1 and allotment1 are padded to their widths
	 * only when non-empty, while section2 is always padded, so an empty section2 becomes two
	 * spaces. Values longer than their width are kept whole. Each call recomposes address, but not
	 * address_.
	 */
	public void setValue(Field field, String value) {
		switch (field) {
			case RDLP:
				rdlp = (value != null) ? value.trim() : "";
				break;
			case SUPERINTENDENCE:
				superintendence = (value != null) ? value.trim() : "";
				break;
			case PRECINCT:
				precinct = (value != null) ? value.trim() : "";
				break;
			case FORESTRY:
				forestry = (value != null) ? value.trim() : "";
				break;
			case SECTION1:
				section1 = (value != null) ? value.trim() : "";
				if (section1.length() > 0) {
					section1 = rpad(section1, SECTION1_LENGTH);
				}
				break;
			case SECTION2:
				section2 = (value != null) ? value.trim() : "";
				section2 = rpad(section2, SECTION2_LENGTH);
				break;
			case ALLOTMENT1:
				allotment1 = (value != null) ? value.trim() : "";
				if (allotment1.length() > 0) {
					allotment1 = rpad(allotment1, ALLOTMENT1_LENGTH);
				}
				break;
			case ALLOTMENT2:
				allotment2 = (value != null) ? value.trim() : "";
				break;
		}
		composeAddress();
	}

	public boolean isCorrect() {
		return correct;
	}

	/**
	 * Returns the first listed field that is shorter than its width, in address order; null means
	 * all listed fields are long enough, and longer values also pass.
	 */
	public Field getIncompleteField() {
		if (rdlp.length() < RDPL_LENGTH) {
			return Field.RDLP;
		}
		if (superintendence.length() < SUPERINTENDENCE_LENGTH) {
			return Field.SUPERINTENDENCE;
		}
		if (precinct.length() < PRECINCT_LENGTH) {
			return Field.PRECINCT;
		}
		if (forestry.length() < FORESTRY_LENGTH) {
			return Field.FORESTRY;
		}
		if (section1.length() < SECTION1_LENGTH) {
			return Field.SECTION1;
		}
		if (allotment1.length() < ALLOTMENT1_LENGTH) {
			return Field.ALLOTMENT1;
		}
		if (allotment2.length() < ALLOTMENT2_LENGTH) {
			return Field.ALLOTMENT2;
		}
		return null;
	}	
	
	public static enum Field {
		RDLP, SUPERINTENDENCE, PRECINCT, FORESTRY, SECTION1, SECTION2, ALLOTMENT1, ALLOTMENT2
	}
	
	@Override
	public String toString() {
		// May be null when the object was built from a null string.
		return address;
	}
}

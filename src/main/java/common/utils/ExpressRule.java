/*
 * Maps a tracking number to candidate carrier codes using its length and, for 12- and 13-character
 * numbers, its first characters. getExpressCompany returns an array of codes, or null when no rule
 * matches. An array with several entries means the prefix does not single out one code. No state
 * is kept, so each call is independent.
 */
package common.utils;

/**
 * 通过快递单号判断属于哪家快递公司
 */
public class ExpressRule {

	/**
	 * 根据单号判断物流公司
	 */
	public static String[] getExpressCompany(String expressNo) {

		// Stays null for lengths below 8, for 13-character numbers that do not start with two
		// digits, and for 14 or more characters without a 1Z/1z prefix, so callers must handle
		// null.
		String[] express = null;

		int len = expressNo.length();
		// -1 marks a start that does not parse as an integer; the catch also absorbs strings
		// shorter than three characters.
		int sub = -1;
		try {
			sub = Integer.valueOf(expressNo.substring(0, 3));
		} catch (Exception e) {
		}

		if (len == 8 || len == 9) {
			express = new String[] { "dbkd" };
		} else if (len == 10) {
			// Example: "1234567890" parses to 123 and returns three candidates, while "AB12345678"
			// fails to parse and returns only "yto".
			express = sub != -1 ? new String[] { "yto", "zjs", "gto" }
					: new String[] { "yto" };
		} else if (len == 11) {
			express = new String[] { "ups" };
		} else if (len == 12) {
			String no =  expressNo.substring(0, 3);
			// matches() tests the whole three-character prefix, so it must be all digits or all
			// letters; a mixed prefix such as "A1B" gets the generic three-way list.
			if(!no.matches("[0-9]+$")){
				if(no.matches("[a-zA-Z]+$")){ //纯字母开头的可能是圆通
					express = new String[] { "yto" };
				}else{
					express = new String[] { "sf", "ttkdex", "htky" };
				}
			}else{
				// Branches are tested top to bottom and the first match wins, so a value already
				// listed in an earlier branch never reaches a later branch that repeats it.
				int subNumber = Integer.parseInt(no);
				if (subNumber == 268 || subNumber == 368 || subNumber == 468
						|| subNumber == 568 || subNumber == 668
						|| subNumber == 868 || subNumber == 888
						|| subNumber == 900) {
					express = new String[] { "sto" };
				} else if (subNumber == 358 || subNumber == 518
						|| subNumber == 618 || subNumber == 718
						|| subNumber == 728 || subNumber == 738
						|| subNumber == 751 || subNumber == 761
						|| subNumber == 762 || subNumber == 763
						|| subNumber == 778) {
					express = new String[] { "zto" };
				} else if (((Integer.valueOf(no.substring(0, 1)) == 0) && !no
						.equals("000"))
						|| subNumber == 113
						|| subNumber == 114 || subNumber == 116
						|| subNumber == 117 || subNumber == 118
						|| subNumber == 131 || subNumber == 199
						|| subNumber == 203 || subNumber == 204
						|| subNumber == 205 || subNumber == 206
						|| subNumber == 302 || subNumber == 575
						|| subNumber == 591 || subNumber == 594
						|| subNumber == 660 || subNumber == 730
						|| subNumber == 756 || subNumber == 903
						|| subNumber == 904 || subNumber == 905
						|| subNumber == 966) {
					// Reached for any prefix starting with 0, e.g. "021", except "000", which
					// falls through to the default list.
					express = new String[] { "sf" };
				} else if (subNumber == 210 || subNumber == 250
						|| subNumber == 280 || subNumber == 420) {
					express = new String[] { "htky" };
				} else if (subNumber == 560 || subNumber == 580
						|| subNumber == 776) {
					express = new String[] { "ttkdex" };
				} else if (subNumber == 300 || subNumber == 340
						|| subNumber == 370 || subNumber == 710) {
					express = new String[] { "qfkd" };
				} else if (subNumber == 768) {
					express = new String[] { "sto", "zto" };
				} else if (subNumber == 220) {
					express = new String[] { "sto", "htky" };
				} else if (subNumber == 701 || subNumber == 660
						|| subNumber == 757) {
					express = new String[] { "zto", "sf" };
				} else if (subNumber == 350) {
					express = new String[] { "htky", "qfkd" };
				} else if (subNumber == 310 || subNumber == 510) {
					express = new String[] { "sf", "htky" };
				} else if (subNumber == 550 || subNumber == 886
						|| subNumber == 530) {
					express = new String[] { "ttkdex", "sf", "fast" };
				} else if (subNumber == 688) {
					express = new String[] { "sto", "sf", "zto" };
				} else if (subNumber == 588) {
					express = new String[] { "sto", "sf" };
				} else if (subNumber == 370) {
					express = new String[] { "sf", "qfkd" };
				} else if (subNumber == 500) {
					express = new String[] { "sure", "htky" };
				} else if (subNumber == 880) {
					express = new String[] { "sure", "fast" };
				} else if (subNumber == 990 || subNumber == 980) {
					express = new String[] { "fast" };
				} else {
					// A numeric prefix with no specific rule, e.g. 123, gets the same three-way
					// list as a mixed prefix.
					express = new String[] { "sf", "ttkdex", "htky" };
				}
			}

		} else if (len == 13) {
			// Only the first two characters must be digits here; a non-digit third character skips
			// the numeric table and yields the three-way list.
			if (expressNo.substring(0, 2).matches("[0-9]+$")) { // 以数字开头
				String no = expressNo.substring(0, 3);
				if (no.matches("[0-9]+$")) {
					int subNumber = Integer.parseInt(no);
					if (subNumber == 120 || subNumber == 130
							|| subNumber == 140 || subNumber == 150
							|| subNumber == 160 || subNumber == 170
							|| subNumber == 190 || subNumber == 200
							|| subNumber == 220 || subNumber == 310
							|| subNumber == 500 || subNumber == 520
							|| subNumber == 660 || subNumber == 800
							|| subNumber == 880 || subNumber == 900) {
						express = new String[] { "yunda" };
					} else if ((subNumber >= 101 && subNumber < 130 && subNumber != 113 && subNumber != 120)
							|| (subNumber >= 501 && subNumber < 520)) {
						// Example: 125 returns "ems". 113 is excluded here and handled by its own
						// branch below, and 120 was already taken by the yunda list.
						express = new String[] { "ems" };
					} else if (subNumber >= 990 && subNumber <= 999) {
						express = new String[] { "post" };
					} else if (subNumber == 100) {

						express = new String[] { "yunda", "ems" };
					} else if (subNumber == 500) {
						express = new String[] { "ems", "yunda" };
					} else if (subNumber == 113) {
						express = new String[] { "ems" };
					} else if (subNumber == 313 || subNumber == 513
							|| subNumber == 713 || subNumber == 913) {
						express = new String[] { "yunda", "ems" };
					} else {
						// Any other all-digit prefix, e.g. 321, keeps all three candidates.
						express = new String[] { "yunda", "ems", "post" };
					}
				} else {
					express = new String[] { "yunda", "ems", "post" };
				}
			}
		} else if (len >= 14) {
			String header = expressNo.substring(0, 2);
			// For lengths of 14 or more this prefix check is the only rule, and it accepts either
			// letter case.
			if (header.equals("1Z") || header.equals("1z")) { // UPS单号以1Z开头
				express = new String[] { "ups" };
			}
		}

		return express;
	}
}

/*
 * Lists the precision patterns a report can choose from. getName is the text that
 * CommNumberFormat.formatNum parses, and getvalue is the matching pattern with a leading "#0". The
 * four *ZERO names end in "0", so formatNum zero-fills to their digit count; ONE, TWO and THREE
 * use "#" fractions and are rounded instead.
 */
package com.drametia.mole.reportctrl.datasource.dataview.format;

public enum PrecisionFormat {

	ZSZERO {
		@Override
		public String getName() {
			return "0";
		}

		@Override
		public String getvalue() {
			return "#";
		}
	},
	ONEZRO {
		@Override
		public String getName() {
			return "0.0";
		}

		@Override
		public String getvalue() {
			return "#0.0";
		}
	},
	TWOZERO {
		@Override
		public String getName() {
			return "0.00";
		}

		@Override
		public String getvalue() {
			return "#0.00";
		}
	},
	THREEZERO {
		@Override
		public String getName() {
			return "0.000";
		}

		@Override
		public String getvalue() {
			return "#0.000";
		}
	},
	ONE {
		@Override
		public String getName() {
			return "#.#";
		}

		@Override
		public String getvalue() {
			return "#0.#";
		}
	},
	TWO {
		@Override
		public String getName() {
			return "#.##";
		}

		@Override
		public String getvalue() {
			return "#0.##";
		}
	},
	THREE {
		@Override
		public String getName() {
			return "#.###";
		}

		@Override
		public String getvalue() {
			return "#0.###";
		}
	};

	public abstract String getName();

	public abstract String getvalue();

	/**
	 * Returns each constant's getName in declaration order: seven entries, from "0" to "#.###".
	 */
	public static String[] getFormatExprNames() {
		PrecisionFormat[] values = values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].getName();
		}
		return result;
	}
}

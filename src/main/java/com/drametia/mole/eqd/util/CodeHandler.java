/*
 * Region-specific ways to turn a material code into its transformed code. XM rewrites the code
 * itself and records the result in the CodeTransformer, while FJ only looks the code up there.
 */
package com.drametia.mole.eqd.util;

public enum CodeHandler {

	//厦门
	XM{
		@Override
		public String transfer(String code,CodeTransformer codeTranformer) {
			code = code.trim();
			String transformCode = code;
			// For example, "12345M" loses its suffix to become "12345" and, having no F prefix,
			// becomes "123450". "F12E" becomes "F12".
			if(code.endsWith("M") || code.endsWith("m") || code.endsWith("E") || code.endsWith("e")){
				transformCode = code.substring(0, code.length()-1);
			}
			if(!code.startsWith("f") && !code.startsWith("F")){
				transformCode = transformCode + "0";
			}
			// The mapping is keyed by the trimmed code.
			codeTranformer.map(code, transformCode);
			return transformCode;
		}
	},
	//福建
	FJ{
		@Override
		public String transfer(String code,CodeTransformer codeTranformer) {
			return codeTranformer.transform(code);
		}
	};
	
	public abstract String transfer(String code,CodeTransformer codeTranformer);
	
}

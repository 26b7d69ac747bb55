/*
 * Unchecked exception with no added members; ReportSchemeWrapper's setters catch and discard it.
 */
package com.drametia.mole.report;

public class ReportSchemeWrapperParseException extends RuntimeException {
}

/*
 * Unchecked exception with no added members; ReportSchemeItem's setters catch and discard it.
 */
package com.drametia.mole.report;

public class ReportSchemeItemException extends RuntimeException {
}

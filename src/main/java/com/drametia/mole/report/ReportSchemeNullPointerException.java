/*
 * Unchecked exception with no added members; ReportScheme's setters and clone catch and discard
 * it.
 */
package com.drametia.mole.report;

public class ReportSchemeNullPointerException extends RuntimeException {
}

package it.sauronsoftware.junique;

public class AlreadyLockedException extends Exception {
}

package it.sauronsoftware.junique;

public class JUnique {
}

package it.sauronsoftware.junique;

public class MessageHandler {
}

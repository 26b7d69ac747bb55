package com.drametia.atom.shell.service;

public class MqdProjectOptService {
}

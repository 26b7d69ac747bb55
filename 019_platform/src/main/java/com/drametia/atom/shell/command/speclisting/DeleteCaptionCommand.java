package com.drametia.atom.shell.command.speclisting;

public class DeleteCaptionCommand {
}

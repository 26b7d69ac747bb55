package com.drametia.atom.shell.project.intf;

public interface IProjectExtendIntf {
}

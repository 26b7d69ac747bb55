package com.drametia.atom.shell.xls.intf;

public interface IXlsRowIdentify {
}

package com.drametia.atom.shell.excel.deal;

public interface IRowDealer {
}

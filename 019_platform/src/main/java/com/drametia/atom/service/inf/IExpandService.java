package com.drametia.atom.service.inf;

public interface IExpandService {
}

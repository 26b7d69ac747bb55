package com.drametia.atom.service.inf;

public interface IMaterialService {
}

package com.drametia.atom.transfer.listing.model;

public interface ListCharacterDataModel {
}

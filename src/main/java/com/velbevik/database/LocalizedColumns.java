package com.velbevik.database;

public class LocalizedColumns {
}

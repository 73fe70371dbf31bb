package com.velbevik.database;

public class DatabaseInitializer {
}

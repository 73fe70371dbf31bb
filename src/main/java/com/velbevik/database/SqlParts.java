package com.velbevik.database;

public class SqlParts {
}

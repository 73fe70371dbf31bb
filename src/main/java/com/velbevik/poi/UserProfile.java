package com.velbevik.poi;

public class UserProfile {
}

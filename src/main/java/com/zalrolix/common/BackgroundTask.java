package com.zalrolix.common;

public class BackgroundTask {
}

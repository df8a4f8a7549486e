package com.zalrolix.fplib;

public class FpLibManager {
}

package com.zalrolix.fplib.workflow.edit;

public class PhotoEditHelperBase {
}

package com.zalrolix.fplib.workflow.selectphoto;

public class SelectPhotoConstants {
}

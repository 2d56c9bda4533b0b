package com.calvarel.shuru

// 本机识别模型文件还不在位（见 ModelPack.ready）
class ModelMissing : Exception("还没导入本机识别模型")

package com.calvarel.shuru

// 聊天记录的本地持久化:ChatMsg + ChatStore。
//
// 存储:独立单文件 JSON 数组 chat.json(先写 .tmp 再 rename),不复用 ClipStore。
//
// 去重键:id,同 id 的消息只保留一条。
// 排序键:ts,合并或写入后按 ts 排序。

package com.cyvador.bubbook.data.payment

/** 到账校验结论：到账是异步的，没到之前就是 Pending。 */
enum class DirectVerify { Granted, Pending, Revoked }

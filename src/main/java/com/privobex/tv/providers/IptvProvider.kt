package com.privobex.tv.providers

/**
 * A provider of live TV channels: its shows are channels and their one episode is the live signal.
 */
interface IptvProvider : Provider

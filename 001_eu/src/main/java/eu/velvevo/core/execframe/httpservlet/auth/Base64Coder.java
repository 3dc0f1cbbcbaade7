package eu.velvevo.core.execframe.httpservlet.auth;

public class Base64Coder {
}

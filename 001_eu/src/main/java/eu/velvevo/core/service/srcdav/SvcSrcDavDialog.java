package eu.velvevo.core.service.srcdav;

public class SvcSrcDavDialog {
}

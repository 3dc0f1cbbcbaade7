package eu.velvevo.core.webdav;

public class WebdavParamsReader {
}

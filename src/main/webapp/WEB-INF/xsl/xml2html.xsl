<?xml version="1.0" encoding="UTF-8"?>
<!-- Stylesheet of the transformer "xsl" (initApp.xml): an XML document shown as an HTML page, its elements as nested
     lists (name, attributes, text). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/">
    <html>
      <head><title><xsl:value-of select="name(*)"/></title></head>
      <body><ul><xsl:apply-templates select="*"/></ul></body>
    </html>
  </xsl:template>
  <xsl:template match="*">
    <li>
      <b><xsl:value-of select="name()"/></b>
      <xsl:for-each select="@*"><xsl:text> </xsl:text><i><xsl:value-of select="name()"/>=<xsl:value-of select="."/></i></xsl:for-each>
      <xsl:if test="normalize-space(text())"><xsl:text>: </xsl:text><xsl:value-of select="normalize-space(text())"/></xsl:if>
      <xsl:if test="*"><ul><xsl:apply-templates select="*"/></ul></xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>

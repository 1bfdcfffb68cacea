<?xml version="1.0" encoding="utf-8"?>
<!-- Turns a feed into an HTML page: an RSS 2.0 channel (as ChannelDocument.toXml writes it), an
     RSS 1.0 (RDF) channel or an Atom feed. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:rss1="http://purl.org/rss/1.0/"
    xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:atom="http://www.w3.org/2005/Atom"
    exclude-result-prefixes="rdf rss1 dc atom">
  <xsl:template match="/">
    <xsl:variable name="title" select="rss/channel/title | rdf:RDF/rss1:channel/rss1:title | atom:feed/atom:title"/>
    <html>
      <head>
        <title><xsl:value-of select="$title"/></title>
      </head>
      <body>
        <h1><xsl:value-of select="$title"/></h1>
        <xsl:for-each select="rss/channel/item | rdf:RDF/rss1:item | atom:feed/atom:entry">
          <div class="item">
            <h2><a href="{link | rss1:link | atom:link/@href}"><xsl:value-of select="title | rss1:title | atom:title"/></a></h2>
            <div class="date"><xsl:value-of select="pubDate | dc:date | atom:updated | atom:published"/></div>
            <div class="description"><xsl:value-of select="description | rss1:description | atom:summary | atom:content" disable-output-escaping="yes"/></div>
          </div>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!-- Application-level metric.xsl: the app names no analytics receiver of its own, so this page
     only lists the event and ends with #CANCEL (processed, nothing sent). A kiosk that collects
     metrics brings its own metric.xsl in the global payload, which EventProcessGoogle uses first. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" />

    <xsl:template match="/metric">
        <html>
            <head>
                <title>Evento <xsl:value-of select="event/type" /></title>
            </head>
            <body onload="location.replace(location.href.split('#')[0] + '#CANCEL')">
                <table>
                    <xsl:for-each select="//*[not(*)]">
                        <tr>
                            <td><xsl:value-of select="name(..)" />/<xsl:value-of select="name()" /></td>
                            <td><xsl:value-of select="." /></td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>

// Stand-in for the JDBC driver's bundled Jackson ObjectMapper, which can't be had here: the same
// mapper as Jackson's own.
package net.snowflake.client.jdbc.internal.fasterxml.jackson.databind

class ObjectMapper extends com.fasterxml.jackson.databind.ObjectMapper

<html xmlns="http://www.w3.org/1999/xhtml"><head><title>Content filter</title></head><body/></html>

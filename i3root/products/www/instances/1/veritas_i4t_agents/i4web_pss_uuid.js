var I4Web_md5="@@md5@@"; var I4Web_md5_value="@@id@@";

var Configuration = {};

noel ${1+1}
